/*
 * Shared screen logic for a set of timed minigames, plus the helpers around them: digit and key
 * input, the game clock and countdowns, HUD drawing, level adjustment, round scoring and a
 * stepwise resource loader. The minigames follow one pattern: an update method sees needsSetup,
 * calls updateLevelValue, then a build method that fills mainDeck (and sometimes auxDeck) and sets
 * phase. Later frames move phase forward until result becomes 1 or -1, and the screen switches to
 * 11; a clock that runs out leads to screen 12. resolveRound turns result, elapsed and level into
 * statistics, streaks and answerPoints, and updateLevelValue feeds those back into the next
 * round's level. All members are static and work on fields inherited from GameState, so the order
 * of calls within a frame matters.
 */
import java.util.Vector;

public final class GameScreens extends GameState {

    /**
     * Maps the first pressed of ten key masks, from 32 upward, to a digit 0..9, and returns -1
     * when none is down. 32736 is the sum of those ten masks, so the outer test skips the whole
     * chain when no digit key is pressed. When several are down the lowest mask wins; for example,
     * masks 64 and 512 together give 1.
     */
    public static int pressedDigit() {
        if (isKeyPressed(32736)) {
            if (isKeyPressed(32)) {
                return 0;
            }
            if (isKeyPressed(64)) {
                return 1;
            }
            if (isKeyPressed(128)) {
                return 2;
            }
            if (isKeyPressed(256)) {
                return 3;
            }
            if (isKeyPressed(512)) {
                return 4;
            }
            if (isKeyPressed(1024)) {
                return 5;
            }
            if (isKeyPressed(2048)) {
                return 6;
            }
            if (isKeyPressed(4096)) {
                return 7;
            }
            if (isKeyPressed(8192)) {
                return 8;
            }
            // The last mask is tested negated, so the fall-through value is -1 and 9 comes only
            // from mask 16384.
            if (!isKeyPressed(16384)) {
                return -1;
            }
            return 9;
        }
        return -1;
    }

    /**
     * Works like tick but on remainingTime, a counter separate from timeLeft: it drops by
     * frameDelta and is clamped at zero. startSequenceRound seeds it from sequenceStages, and
     * updateSortGame calls this once per frame.
     */
    public static long tickCountdown() {
        remainingTime -= frameDelta;
        if (remainingTime <= 0) {
            remainingTime = 0;
        }
        return remainingTime;
    }

    /** The game clock's step: timeLeft falls by frameDelta, clamped at zero. */
    public static long tick() {
        timeLeft -= frameDelta;
        if (timeLeft <= 0) {
            timeLeft = 0;
        }
        return timeLeft;
    }

    /**
     * Returns true once the round time has run out, and also when auto-advance is on and key 32 is
     * pressed. In the first standard test (mode 1, no test finished yet) the clock is not ticked at all.
     */
    public static boolean checkTimeUp() {
        if (autoAdvance && isKeyPressed(32)) {
            return true;
        }
        if ((noTestFinished() && gameMode == 1)) {
            return false;
        }
        boolean timeUp = false;
        // tick already clamps at zero, so the test below holds whenever the clock has reached
        // zero. Once it is there, every later call posts 26 again and returns true.
        tick();
        if (timeLeft <= 0) {
            timeLeft = 0;
            post(26);
            timeUp = true;
        }
        return timeUp;
    }

    /**
     * Gives the starting selection for n choices. For n from 3 to 9 this is (n-1)/2, the middle
     * slot; for example, 7 gives 3. n of 10 gives 2, the middle of the first five-wide row that
     * setupSortLevel makes for ten values. 2 and every other n give 0.
     */
    public static int initialSlot(int n) {
        if (n != 2) {
            if (n == 3 || n == 4) {
                return 1;
            }
            if (n == 5 || n == 6) {
                return 2;
            }
            if (n == 7 || n == 8) {
                return 3;
            }
            return n == 9 ? 4 : n == 10 ? 2 : 0;
        } else {
            return 0;
        }
    }

    /**
     * The remaining seconds are drawn steadily above 10000 ms, on the first 10 of every 20 ticks
     * between 5000 and 10000 ms, and on the first 5 of every 10 ticks below 5000 ms. Nothing is
     * drawn in the first standard test.
     */
    public static void drawTimeLeft(int unusedA, int unusedB) {
        if (!noTestFinished() || gameMode != 1) {
            // blink faster as the remaining time runs out
            if (timeLeft > 10000 || (timeLeft > 5000 && timeLeft <= 10000 && (frameCounter % 20) < 10)
                    || (timeLeft < 5000 && (frameCounter % 10) < 5)) {

                // The seconds are found by integer division, so 9999 ms shows 9 and anything under
                // 1000 ms shows 0.
                sprites[9].drawFrame(graphics, 0, 200, 0, 0);
                drawText("" + (timeLeft / 1000), 220, 14, 4112, 0);
            }
        }
    }

    /**
     * The title comes from text index stage, one per stage. The ornament's x is derived from
     * textWidth as it stands right after the title is drawn, minus 232, so the ornament moves with
     * the title's length.
     */
    public static void drawHeader() {
        drawText(getText(0 + stage), 5, 5, 4096 + textColor, 0);
        int width = textWidth;
        sprites[7].setPalette(textColor);
        sprites[7].drawFrame(graphics, 1, width - 232, 0, 0);
    }

    /**
     * The banner (sprite 7, frame 0) is always drawn at x 120. The text is drawn 8 pixels lower,
     * and only while contentVisible, so a hidden phase keeps the empty banner.
     */
    public static void drawCaption(String text, int y, boolean blink) {
        sprites[7].setPalette(textColor);
        sprites[7].drawFrame(graphics, 0, 120, y, 0);
        if (contentVisible) {
            drawText(text, 120, y + 8, 0x1010 | textColor, 0);
        }
    }

    // Returns the start x in the upper 16 bits and the combined text width in the lower bits.
    public static int drawLabelPair(String title, String value, int color, int y, int extraImg, int frame, boolean animate, int iconW, int iconXOff, int iconYOff, boolean drawBanner) {
        sprites[7].setPalette(textColor);
        // Both widths use the same style value 4112 as the draws below, so the measured group
        // matches what is drawn.
        int titleW = measureText(title, 4112);
        int valueW = measureText(value, 4112);
        int gapW = 0;
        // An 8-pixel gap is added only when there is something to separate: one for an icon and
        // one for a non-empty value. An empty value with no icon gets no gap at all.
        if (extraImg != -1) {
            gapW += 8;
        }
        if (value.length() > 0) {
            gapW += 8;
        }
        int totalWidth = titleW + valueW + iconW + gapW;
        if (drawBanner) {
            sprites[7].drawFrame(graphics, 0, 120, y, 0);
        }
        // Centres the whole group in 240 pixels. For example, title 60, value 20, icon 34 and one
        // gap of 8 total 122, which gives startX (240-122)>>1 = 59.
        int startX = (240 - totalWidth) >> 1;
        drawText(title, startX, y + 9, 0x1000 | color, 0);
        drawText(value, startX + titleW + iconW + gapW, y + 9, 0x1000 | color, 0);
        // The icon is placed 8 pixels right of the title, and the caller's offsets place it inside
        // the reserved iconW.
        int iconX = startX + titleW + 8;
        if (extraImg != -1) {
            // With animate true the given frame is drawn directly from the sprite. Otherwise
            // drawSprite also receives getTick(), the same way other animated sprites in this
            // class are drawn.
            if (animate) {
                sprites[extraImg].drawFrame(graphics, frame, iconX + iconXOff, y + iconYOff, 0);
            } else {
                drawSprite(extraImg, frame, getTick(), iconX + iconXOff, y + iconYOff);
            }
        }
        // drawBoard unpacks the result with >>16 and &65535. This only round-trips while startX is
        // not negative and the summed width is below 65536.
        return (startX << 16) + titleW + valueW;
    }

    /**
     * Sets level, the index into the per-level stage tables, from the current scoring state.
     */
    public static void updateLevelValue() {
        // A non-zero pendingSelect takes a one-shot path. Value 1 raises level by one and copies
        // it into gauge. Any other non-zero value only clamps level to 0..99. The flag is cleared
        // in both cases.
        if (pendingSelect != 0) {
            if (pendingSelect == 1) {
                gauge = ++level;
            }
            if (level < 0) {
                level = 0;
            }
            if (level > 99) {
                level = 99;
            }
            pendingSelect = 0;
            return;
        }
        // In the first standard test, a won round (lastRoundResult 1) adds 10, 8 or 5 for a fast, normal or
        // slow answer. A lost round halves the distance to lastLevel; for example, lastLevel 40
        // and level 60 give 50.
        if (noTestFinished() && gameMode == 1) {
            if (lastRoundResult == 1) {
                if (answerSpeed == 1) {
                    level += 10;
                } else if (answerSpeed == 0) {
                    level += 8;
                } else {
                    level += 5;
                }
            } else {
                level = lastLevel + ((level - lastLevel) / 2);
            }
            // lastLevel keeps the level reached after each round, so the next loss halves the
            // distance back to this value.
            lastLevel = level;
            // Three rounds in total (wins plus losses) end the game in the first standard test.
            if ((rightAnswers + wrongAnswers) >= 3) {
                setScreen(12);
                return;
            }
            return;
        }
        // Outside the first standard test, level is rebuilt from scratch instead of adjusted, so
        // it depends only on levelBonus and the base chosen below.
        maxLevel = 99;
        if (gameMode == 0 || gameMode == 2 || gameMode == 3 || gameMode == 2 && subMode == 0) {
            // Each stageSize step is worth 33 level points, which matches the 33-point bands used
            // by bonusPoints. This is the floor for level, and reaching it also zeroes answerPoints.
            level = levelBonus + (stageSize * 33);
            if (level < (stageSize * 33)) {
                level = (stageSize * 33);
                answerPoints = 0;
            }
        } else {
            // Any mode other than 0, 2 and 3 uses baseLevel as its base, including mode 1 once a
            // test has been finished.
            level = (baseLevel + levelBonus);
        }
        if (level < 0) {
            level = 0;
        }
        // With autoAdvance the computed value is thrown away and level follows gauge, which rises
        // by one after each won round.
        if (autoAdvance) {
            if (lastRoundResult == 1) {
                gauge++;
            }
            level = gauge;
        }
        // maxLevel was set to 99 above, so this is the same ceiling as in the pendingSelect path.
        if (level > maxLevel) {
            level = maxLevel;
        }
        // Mode 1 then keeps level within a band from targetLevel-10 to targetLevel+20. This band
        // is applied last; for example, targetLevel 50 limits level to 40..70.
        if (gameMode == 1) {
            if (level < (targetLevel - 10)) {
                level = (targetLevel - 10);
            }
            if (level > (targetLevel + 20)) {
                level = (targetLevel + 20);
            }
        }
    }

    /**
     * elapsed grows only while contentVisible. resolveRound compares elapsed with the fast and
     * slow limits, so frames where the content is hidden do not count as answer time.
     */
    public static void accumulateTime() {
        if (!contentVisible) {
            return;
        }
        elapsed += elapsedTime();
    }

    /**
     * Called repeatedly to load in steps. scriptStep -2 is a one-call delay. -1 runs the setup
     * pass: it evaluates conditionData into mapFlags, then enables, counts and unloads slots.
     * After that each call loads one enabled slot, until scriptCount slots are done.
     */
    public static void loadResources() {
        if (scriptStep == (-2)) {
            scriptStep = (-1);
            return;
        }
        if (scriptStep == (-1)) {
            scriptCount = 0;
            scriptStep = 0;
            scriptCursor = 0;
            // 131 slots of 9 bytes each in resourceTable; byte 2 of a slot indexes the 68 map flags.
            scriptEnabled = new boolean[131];
            for (int i = 0; i < 68; i++) {
                mapFlags[i] = false;
            }
            int idx = 0;
            int lastMapId = 0;
            boolean allHeld = true;
            // 254 marks the current map as reachable, 255 moves on to the next map,
            // any other byte is a mask index followed by a 32-bit condition word
            while (true) {
                // Masking with 255 reads the byte unsigned, so the marker values 254 and 255
                // compare correctly against signed byte data.
                int b = conditionData[idx] & 255;
                boolean held;
                if (b == 254) {
                    held = true;
                    if (allHeld) {
                        // A map is marked reachable only if every condition since the previous map
                        // marker held. allHeld carries that running AND.
                        mapFlags[lastMapId] = true;
                    }
                    idx++;
                } else if (b == 255) {
                    // held is set true on both markers, so the running AND restarts at true for
                    // the conditions that follow.
                    held = true;
                    lastMapId++;
                    idx++;
                } else {
                    idx++;
                    // The four bytes after the mask index form a big-endian word. For example,
                    // bytes 0, 0, 1, 2 give 258.
                    int bitsWord = ((conditionData[idx + 3] & 255)) + ((conditionData[idx + 2] & 255) << 8) + ((conditionData[idx + 1] & 255) << 16) + ((conditionData[idx] & 255) << 24);
                    idx += 4;
                    // A condition holds when its word shares at least one bit with flagMasks[b]
                    // and every earlier condition in the group held.
                    held = (allHeld && (flagMasks[b] & bitsWord) != 0);
                }
                allHeld = held;
                // The loop stops only once idx reaches the end of conditionData, so the data must
                // end on a record boundary. A condition record needs five bytes.
                if (idx >= conditionData.length) {
                    break;
                }
            }
            for (int slot = 0; slot < 131; slot++) {
                scriptEnabled[slot] = mapFlags[resourceTable[(slot * 9) + 2]];
            }
            // For launchMode 4, slots 95 to 105 are all switched off and only slot 93 plus the key
            // action is switched back on. For example, key action 2 enables slot 95 and key action
            // 5 enables slot 98.
            if (launchMode == 4) {
                for (int slot = 95; slot <= 105; slot++) {
                    scriptEnabled[slot] = false;
                }
                int keyAction = GameLogic.getKeyAction();
                scriptEnabled[(95 + keyAction)-2] = true;
            }
            // clearingScripts stays true only while the unload calls below run.
            clearingScripts = true;
            for (int slot = 0; slot < 131; slot++) {
                int off = slot * 9;
                byte opcode = resourceTable[off];
                int entrySlot = resourceTable[off + 1] & 255;
                // A slot whose opcode byte is 9 is unloaded when its byte 1 differs from the
                // current key action. The enabled test below is separate, so that slot is still
                // counted if it is enabled.
                if (opcode == 9 && entrySlot != GameLogic.getKeyAction()) {
                    GameLogic.unloadResource(slot);
                }
                if (scriptEnabled[slot]) {
                    scriptCount++;
                } else {
                    GameLogic.unloadResource(slot);
                }
            }
            clearingScripts = false;
            // pageCount uses integer division; for example, 23 scripts with pageSize 10 give 2. A
            // pageSize of 0 leaves pageCount as it was.
            if (pageSize > 0) {
                pageCount = scriptCount / pageSize;
            }
            for (int z = 0; z < 3; z++) {
                Painter.refresh(z);
            }
            return;
        }
        // Each later call loads the next enabled slot from scriptCursor onward, and advances both
        // the step count and the cursor. An exception from the skip loop or the load is caught,
        // which ends that call without completing.
        try {
            while (!scriptEnabled[scriptCursor]) {
                scriptCursor++;
            }
            GameLogic.loadResource(scriptCursor);
            scriptStep++;
            scriptCursor++;
            // After the last enabled slot is loaded, Rng.complete and reset run once, on that
            // final step.
            if (scriptStep >= scriptCount) {
                Rng.complete();
                reset();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each colorIdx takes a group of three headerColors entries. The bar is filled with the second
     * entry of its group, and the underline at y 22 uses the first.
     */
    public static void drawCardHeader(boolean left, int titleIdx, int colorIdx) {
        Painter.setColor(graphics, headerColors[(colorIdx * 3) + 1]);
        Painter.fillRect(graphics, 0, 0, 240, 22);
        Painter.setColor(graphics, headerColors[colorIdx * 3]);
        Painter.drawLine(graphics, 0, 22, 240, 22);
        if (left) {
            setPaletteBase(colorIdx);
            // Until a test has been finished the left slot shows "?". After that it shows text
            // 1502 with [V] replaced by the value of Minigames.computeTotal().
            if (noTestFinished()) {
                drawText("?", 77, 5, 0x1020 | colorIdx, 0);
            } else {
                String qtyText = getText(1502);
                String valueText = "" + Minigames.computeTotal();
                qtyText = replaceText(qtyText, "[V]", valueText);
                drawText(qtyText, 77, 5, 0x1020 | colorIdx, 0);
            }
        }
        if (titleIdx != -1) {
            String titleText = getText(titleIdx);
            // Title index 35 is the one case that is replaced by the date from
            // PuzzleScreens.formatDate.
            if (titleIdx == 35) {
                titleText = PuzzleScreens.formatDate();
            }
            drawText(titleText, 237 - textOffset, 5, 0x1020 | colorIdx, 0);
        }
    }

    /**
     * Frame 15 is drawn while spinFrame is at most 30, and frame 1 once it passes 30. spinFrame
     * rises by one on each call and is not reset here. x is 0 or 240 plus dx, and y is 320 plus
     * dy, with 33 more when lowerSpinner is set.
     */
    public static void drawSpinner(boolean right, int dx, int dy) {
        int x = right ? 240 : 0;
        int spinnerFrame = spinFrame > 30 ? 1 : 15;
        spinFrame++;
        if (lowerSpinner) {
            dy += 33;
        }
        drawSprite(51, spinnerFrame, getTick(), x + dx, dy + 320);
    }

    public static void startNumberEntry() {
        inputValue = 0;
        inputLength = 0;
        // inputMaxLength is the digit count of targetValue, so entry ends after exactly that many
        // digits. For example, a target of 105 allows three.
        inputMaxLength = ("" + targetValue).length();
        pressedKey = 0;
        // The answer as the draws show it after a wrong entry (screens 16 and 18).
        scoreText = "" + targetValue;
        promptY = 270;
        inputY = 270;
        // The entry timer's start value depends on stageSize through inputTimes.
        inputTimer = inputTimes[stageSize];
        // elapsed is cleared so that the answer time starts when the entry begins.
        elapsed = 0;
    }

    /**
     * Per-frame handler for the numeric entry. Input is finished when inputLength reaches
     * inputMaxLength, and only then is the value compared with the target.
     */
    public static void updateInput() {
        if (layoutChanged) {
            layoutNumberEntryButtons();
        }
        // While a round is still waiting to be built, reset() runs instead of input handling, and
        // the frame ends.
        if (needsSetup) {
            reset();
            return;
        }
        accumulateTime();
        // Only screen 7 ticks the game clock here. When time runs out on screen 7, screen 12 is
        // posted with a delay; on other screens it is set at once.
        if (screenId == 7) {
            tick();
        }
        if (timeUp()) {
            if (screenId == 7) {
                postDelayed(12);
            } else {
                setScreen(12);
            }
            return;
        }
        int digit = pressedDigit();
        // A touched button with id below 201 overrides any key digit. Its id is used as the digit
        // and also becomes pressedKey for highlighting. The button is consumed so it counts once.
        if (touchedButton != null && touchedButton.id < 201 && !touchReleased) {
            pressedKey = (digit = touchedButton.id);
            touchedButton = null;
        }
        // Button 202 deletes the last digit when there is one. Dividing by 10 drops it; for
        // example, 47 becomes 4. pressedKey 100 clears the keypad highlight.
        if (touchedButton != null && touchedButton.id == 202 && inputLength > 0 && !touchReleased) {
            inputValue /= 10;
            inputLength--;
            pressedKey = 100;
            touchedButton = null;
        }
        if (digit != -1) {
            // Digits are appended in decimal; for example, 4 then 7 gives 47.
            inputValue = (inputValue * 10) + digit;
            inputLength++;
        }
        // Key mask 131076 is a second way to delete, with the same effect as button 202.
        if (isKeyPressed(131076) && inputLength > 0) {
            pressedKey = 100;
            inputValue /= 10;
            inputLength--;
        }
        // inputTimer counts down by frameDelta and is clamped at zero. Nothing in this method
        // reads it.
        inputTimer -= frameDelta;
        if (inputTimer <= 0) {
            inputTimer = 0;
        }
        // Leading zeros count toward the length. For a target of 12, typing 0 then 1 finishes with
        // the value 1 and is judged wrong.
        if (inputLength >= inputMaxLength) {
            if (targetValue == inputValue) {
                result = 1;
            } else {
                result = (-1);
            }
            // Screen 11 is reached with result already set, whether the answer was right or wrong.
            setScreen(11);
        }
    }

    public static void drawCodeEntry() {
        // The stage background is drawn only when entryDrawn is already true, so the first draw
        // after entryDrawn is cleared elsewhere skips it.
        if (entryDrawn) {
            GameLogic.drawStageBackground();
        }
        drawCaption("", inputY, false);
        int frame = getTick();
        // The tick is clamped to the last frame of sprite 9, so its animation plays once and then
        // holds on that frame.
        frame = Math.min(frame, sprites[9].frameCount(0) - 1);
        int infoY = promptY - 20;
        // A prompt containing the character '^' (code 94) is moved up 10 more pixels.
        if (promptText.indexOf(94) >= 0) {
            infoY -= 10;
        }
        drawText(promptText, 120, infoY, 0x1010 | textColor, 0);
        // Sprite 9 is drawn at half alpha, and the alpha is set back to 255 so later draws of that
        // sprite are opaque.
        sprites[9].alpha = 127;
        drawSprite(9, 0, frame, 120, inputY + 15);
        sprites[9].alpha = 255;
        // textWidth is zeroed so the cursor sits at x 120 when no digits are drawn. Otherwise the
        // cursor uses the width left after drawing the value, and sits just past the centred
        // number.
        textWidth = 0;
        if (inputLength != 0) {
            drawText("" + inputValue, 120, inputY + 10, 0x1010 | textColor, 0);
        }
        // The cursor is shown for 5 of every 8 ticks.
        if ((getTick() % 8) < 5) {
            drawText("_", 120 + (textWidth / 2), inputY + 10, 0x1000 | textColor, 0);
        }
        // Soft keys appear only after at least one digit is typed, and only for targets of two or
        // more digits.
        if (inputLength != 0 && targetValue >= 10) {
            drawSoftKeys(-1, 549);
        }
        for (int i = 0; i < keypadChars.length; i++) {
            int color = 5;
            // pressedKey is 1-based for keypad entries. The value 100 means a delete was
            // pressed and no key is highlighted.
            if (i == (pressedKey - 1)) {
                color = 9;
            }
            if (pressedKey == 100) {
                color = 5;
            }
            char sym = keypadChars[i];
            // Keys are laid in rows of five. Indices 0 to 4 sit at y 190 plus keypadOffsetY, and
            // indices 5 and up are 30 pixels lower and shifted back five columns. For example,
            // with keySpacing 12, key 6 sits at x 50 + 180 - 150 = 80.
            int sx = 50 + (i * (keySpacing + 18));
            int sy = 190 + keypadOffsetY;
            if (i > 4) {
                sy += 30;
                sx -= 5 * (keySpacing + 18);
            }
            fillBox(graphics, sx - 15, sy - 8, 28, 28, 9430005);
            graphics.setColor(0, 73, 134);
            graphics.drawRect(sx - 15, sy - 8, 28, 28);
            drawText("" + sym, sx, sy, 0x1010 | color, 0);
        }
        entryDrawn = true;
    }

    /**
     * Builds the colour-memory board. matchCount cells get targetColor and the remaining cells get
     * other colours. The reveal then starts in phase 2, with timer 0 set to 100.
     */
    public static void buildBoard(int levelIdx) {
        mainDeck.clear();
        auxDeck.clear();
        // The row for this level holds goalCount, matchCount, columns, rows and showTime, in that
        // order. Columns come before rows.
        int[][] stages = (int[][]) levelData[1];
        int[] params = stages[levelIdx];
        goalCount = params[0];
        matchCount = params[1];
        foundCount = 0;
        boardRows = params[3];
        boardCols = params[2];
        showTime = params[4];
        targetColor = Rng.randomInt(0, 7);
        result = 0;
        prepareRound();
        for (int x = 0; x < boardCols; x++) {
            for (int y = 0; y < boardRows; y++) {
                // Only the board's own columns and rows are cleared, so cells outside a smaller
                // board keep whatever they held before.
                tiles[x][y] = null;
            }
        }
        // The grid of 40-pixel cells is centred across 240 pixels, and vertically in 320 pixels
        // below a 40-pixel top. For example, 4 columns give (240-160-4)>>1 = 38.
        int boardX = (240 - (boardCols * 40) - 4) >> 1;
        int boardY = 40 + ((320 - (boardRows * 40) - 4) >> 1);
        // The free-cell search below loops until it finds an empty cell. So matchCount must not
        // exceed boardCols times boardRows.
        for (int i = 0; i < matchCount; i++) {
            int x = Rng.randomInt(0, 100) % boardCols;
            int y = Rng.randomInt(0, 100) % boardRows;
            while (tiles[x][y] != null) {
                x = Rng.randomInt(0, 100) % boardCols;
                y = Rng.randomInt(0, 100) % boardRows;
            }
            Tile t = mainDeck.add(2, 0, 0, 0);
            t.setSprite(15, targetColor);
            // Adding 18 places each tile near the centre of its 40-pixel cell.
            t.setPosition(boardX + (x * 40) + 18, boardY + (y * 40) + 18);
            tiles[x][y] = t;
        }
        for (int x = 0; x < boardCols; x++) {
            for (int y = 0; y < boardRows; y++) {
                if (tiles[x][y] == null) {
                    // The value is drawn from targetColor+1 .. targetColor+7, and taking mod 8
                    // never returns targetColor itself, assuming Rng.randomInt stays within its
                    // bounds. For example, target 6 gives 7, 0, 1 ... 5.
                    int color = Rng.randomInt(targetColor + 1, (targetColor + 8) - 1) % 8;
                    Tile t = mainDeck.add(2, 0, 0, 0);
                    t.setSprite(15, color);
                    t.setPosition(boardX + (x * 40) + 18, boardY + (y * 40) + 18);
                    tiles[x][y] = t;
                }
            }
        }
        boardMoves = 0;
        needsSetup = false;
        // The cursor starts in the middle cell; for example, 5 columns give column 2.
        cursorX = boardCols / 2;
        cursorY = boardRows / 2;
        beginReveal();
        phase = 2;
        clearTimers();
        setTimer(0, 100);
    }

    public static void drawBoard() {
        showStageMessage();
        // Nothing of the board is drawn in phase 2. The clock and header below are still drawn.
        if (phase != 2) {
            int boardX = (240 - (boardCols * 40) - 4) >> 1;
            int boardY = 40 + ((320 - (boardRows * 40) - 4) >> 1);
            for (int x = 0; x < boardCols; x++) {
                for (int y = 0; y < boardRows; y++) {
                    int px = boardX + (x * 40) + 18;
                    int py = boardY + (y * 40) + 18;
                    Tile t = tiles[x][y];
                    // In phase 3 the cell under the cursor is animated. In phase 4, target-colour
                    // cells not yet shown are animated. Every other cell shows the still frame 10.
                    if (phase == 3 && cursorX == x && cursorY == y) {
                        drawSprite(15, 0, getTick(), px, py);
                    } else {
                        if (phase == 4 && t.color == targetColor && !t.shown) {
                            drawSprite(15, 0, getTick(), px, py);
                        } else {
                            sprites[15].drawFrame(graphics, 10, px, py, 0);
                        }
                    }
                }
            }
            mainDeck.draw();
            auxDeck.draw();
            // In phase 4 or on screen 11, each shown tile gets a mark: frame 28 when it has
            // targetColor and frame 25 otherwise.
            if (phase == 4 || screenId == 11) {
                int boardX2 = (240 - (boardCols * 40) - 4) >> 1;
                int boardY2 = 40 + ((320 - (boardRows * 40) - 4) >> 1);
                for (int x = 0; x < boardCols; x++) {
                    for (int y = 0; y < boardRows; y++) {
                        int px = boardX2 + (x * 40) + 18;
                        int py = boardY2 + (y * 40) + 18;
                        Tile t = tiles[x][y];
                        if (t.shown) {
                            if (t.color == targetColor) {
                                drawSprite(47, 28, px, py);
                            } else {
                                drawSprite(47, 25, px, py);
                            }
                        }
                    }
                }
            }
            // Phase 1 draws the animated cursor. In other phases a progress bar shows timer 0
            // against showTime for as long as the timer is above zero.
            if (phase == 1) {
                int boardX3 = (240 - (boardCols * 40) - 4) >> 1;
                int boardY3 = 40 + ((320 - (boardRows * 40) - 4) >> 1);
                int px = boardX3 + (cursorX * 40) + 18;
                int py = boardY3 + (cursorY * 40) + 18;
                drawSprite(47, 17, getTick(), px, py);
            } else if (getTimer(0) > 0) {
                Minigames.drawProgressBar(getTimer(0), showTime, 120, 30);
            }
        }
        drawTimeLeft(-1, -1);
        drawHeader();
        if (contentVisible) {
            sprites[15].alpha = 255;
            // The label draws the target-colour tile as its icon. The value is empty, so the width
            // packed into the result is the title's width alone, with its trailing spaces.
            int packed = drawLabelPair(getText(501) + "   ", "", 0, 60, 15, targetColor, true, 34, 17, 17, true);
            int x = (packed >> 16);
            int w = (packed & 65535);
            // goalCount is drawn 10 pixels before the end of the title. For example, a start of 50
            // and a width of 70 put it at x 110.
            x = x + w - 10;
            drawText("" + goalCount, x, 67, 20480, 0);
        }
    }

    /**
     * Picks a column of bonusTable for this stage. Level bands 0-32, 33-65 and 66 and up give 0, 1
     * and 2, and 99 is capped to 2. Mode 2 adds 3, and mode 1 with a non-zero subMode adds 6. For
     * example, level 70 in mode 2 uses column 5.
     */
    private static int bonusPoints() {
        int idx = level / 33;
        if (idx >= 3) {
            idx = 2;
        }
        boolean isMode2 = gameMode == 2;
        boolean isSubModeTest = gameMode == 1 && subMode != 0;
        if (isMode2) {
            idx += 3;
        } else if (isSubModeTest) {
            idx += 6;
        }
        return bonusTable[stage][idx];
    }

    /**
     * Scores the finished round. It updates stored statistics, classifies the answer time as fast,
     * normal or slow, and adjusts the streak and the answer points.
     */
    public static void resolveRound() {
        resultShown = false;
        lastRoundResult = result;
        int[][] timeLimits = (int[][]) levelData[22];
        // Each limit is interpolated linearly by level between a column for level 0 and a column
        // for level 100. For example, 4000 and 2000 at level 50 give 3000.
        int minV = timeLimits[stage][0] + (((timeLimits[stage][2] - timeLimits[stage][0]) * level) / 100);
        int maxV = timeLimits[stage][1] + (((timeLimits[stage][3] - timeLimits[stage][1]) * level) / 100);
        // By default the fast and slow thresholds are 1.5 times those limits. Mode 2, and mode 1
        // with subMode 1, instead interpolate columns 4 to 7 directly.
        int fast = (minV * 3) / 2;
        int slow = (maxV * 3) / 2;
        if (gameMode == 2 || (gameMode == 1 && subMode == 1)) {
            fast = timeLimits[stage][4] + (((timeLimits[stage][6] - timeLimits[stage][4]) * level) / 100);
            slow = timeLimits[stage][5] + (((timeLimits[stage][7] - timeLimits[stage][5]) * level) / 100);
        }
        // Stage 7 with sortRule 2 or higher, where only the odd or only the even values are
        // picked, gets three times the time.
        if (stage == 7 && sortRule >= 2) {
            fast *= 3;
            slow *= 3;
        }
        // Three ints in saveData are kept as running totals: total time at 509, rounds at 513 and
        // correct rounds at 517. Every round adds its time and one round; only a win adds a
        // correct one.
        int sessions = Rng.readInt(saveData, 513);
        int hits = Rng.readInt(saveData, 517);
        int totalTime = Rng.readInt(saveData, 509);
        Rng.writeInt(saveData, 509, (int)(totalTime + elapsed));
        if (result == 1) {
            Rng.writeInt(saveData, 517, hits + 1);
        }
        Rng.writeInt(saveData, 513, sessions + 1);
        // answerSpeed is 1 when elapsed is under fast, -1 when it is over slow, and 0 in between.
        // The slow test runs second.
        answerSpeed = 0;
        if (elapsed < fast) {
            answerSpeed = 1;
        }
        if (elapsed > slow) {
            answerSpeed = (-1);
        }
        if (result == 1) {
            // A win at level 0 with negative points first resets the points to zero, so gains
            // start from zero.
            if (answerPoints < 0 && level == 0) {
                answerPoints = 0;
            }
            streak++;
            int base;
            if (answerSpeed == 1) {
                fastCount++;
                base = 120;
            } else if (answerSpeed == (-1)) {
                slowCount++;
                base = 80;
            } else {
                normalCount++;
                base = 100;
            }
            int streakMult = 100;
            // The streak multiplier goes up in steps: 105 from 5, 115 from 10 and 130 from 15 wins
            // in a row.
            if (streak >= 15) {
                streakMult = 130;
            } else if (streak >= 10) {
                streakMult = 115;
            } else if (streak >= 5) {
                streakMult = 105;
            }
            // Example: a fast answer (120) with bonusPoints 50 and a 10-streak (115) gives
            // 120*50*115/100/100 = 69.
            int scoreRaw = ((base * bonusPoints() * streakMult) / 100) / 100;
            answerPoints += scoreRaw;
            // levelBonus is one tenth of answerPoints and feeds the level computed in updateLevelValue.
            levelBonus = answerPoints / 10;
            rightAnswers++;
            // The reward ticks use the same level interpolation, with other columns in mode 2 and
            // mode 1 subMode 1. Fast answers get 15 percent more and slow ones 15 percent less;
            // for example, 200 becomes 230 or 170.
            int goodTicks = rewardTable[stage][0] + (((rewardTable[stage][1] - rewardTable[stage][0]) * level) / 100);
            if (gameMode == 2 || (gameMode == 1 && subMode == 1)) {
                goodTicks = rewardTable[stage][2] + (((rewardTable[stage][3] - rewardTable[stage][2]) * level) / 100);
            }
            if (answerSpeed == 1) {
                goodTicks = (goodTicks * 115) / 100;
            }
            if (answerSpeed == (-1)) {
                goodTicks = (goodTicks * 85) / 100;
            }
            rewardTotal += goodTicks;
        } else if (result == (-1)) {
            // bestStreak is only updated when a streak ends with a wrong answer.
            if (streak > bestStreak) {
                bestStreak = streak;
            }
            streak = 0;
            // A wrong answer subtracts the bare bonusPoints, with no speed or streak scaling.
            answerPoints -= bonusPoints();
            levelBonus = answerPoints / 10;
            wrongAnswers++;
            answerSpeed = 0;
        }
        clearButtons();
        // Only button 201 remains after scoring, at the bottom-left corner.
        addButton(0, 290, 45, 30, 201, false);
        touchReleased = false;
    }

    public static void drawAnswerFeedback() {
        // While answerShown is set, nothing is drawn until the state timer passes 5.
        if (answerShown && stateTimers[stateIndex] <= 5) {
            return;
        }
        // The sound block runs when answerShown is off, or exactly when the timer reaches 6.
        // resultShown, which resolveRound clears, limits the sound to once per round.
        if (!answerShown || stateTimers[stateIndex] == 6 || !answerShown) {
            if ((!resultShown)) {
                resultShown = true;
                if (result == 1) {
                    if (streak != 0 && (streak % 5) == 0 && streak <= 15) {
                        // Streaks of 5, 10 and 15 pick sounds 13, 14 and 15.
                        lastCombo = 13 + Math.min((streak / 5) - 1, 2);
                        playSound(13 + Math.min((streak / 5) - 1, 2));
                    } else if (answerSpeed != 0) {
                        if (answerSpeed == 1) {
                            playSound(17);
                        } else {
                            playSound(18);
                        }
                    } else {
                        playSound(16);
                    }
                } else {
                    playSound(19);
                }
            }
        }
        int y = 160 + resultOffsetY;
        // Below the result sprite, a speed badge (frame 0 fast, 1 slow) and a streak badge (frames
        // 3, 4 and 5 for streaks 5, 10 and 15) are stacked at fixed offsets.
        drawSprite(4, resultFrame, getTick(), 120, y);
        y += 10;
        if (answerSpeed == 1) {
            drawSprite(3, 0, 120, y);
        }
        if (answerSpeed == (-1)) {
            drawSprite(3, 1, 120, y);
        }
        y += 40;
        if (streak != 0 && (streak % 5) == 0 && streak <= 15) {
            drawSprite(3, 3 + ((streak / 5) - 1), 120, y);
        }
        // Stage 11 also shows its four resultLabels in a row, 42 pixels apart.
        if (stage == 11) {
            for (int i = 0; i < 4; i++) {
                drawText(resultLabels[i], 55 + (i * 42), 95, 4112, 0);
            }
        }
    }

    /**
     * Returns whether gameScreen appears in specialGames.
     */
    public static boolean isSpecialGame() {
        for (int i = 0; i < specialGames.length; i++) {
            if (gameScreen == specialGames[i]) {
                return true;
            }
        }
        return false;
    }

    public static void setupMenu() {
        clearButtons();
        // In mode 1 button 1 is left out. Button 0 sits at y 42 and buttons 2 to 6 at y 80 to 232,
        // which keeps the 38-pixel pitch. Other modes get buttons 0 to 5 from y 42.
        if (gameMode == 1) {
            addButton(46, 42, 148, 34, 0, false);
            for (int j = 2; j < 7; j++) {
                addButton(46, 4 + (j * 38), 148, 34, j, false);
            }
        } else {
            for (int j = 0; j < 6; j++) {
                addButton(46, 42 + (j * 38), 148, 34, j, false);
            }
        }
        touchReleased = false;
        layoutChanged = false;
        menuActive = true;
        // pauseParams[9] and pauseItems[1][1] are written after applyParams and GameLogic.reset,
        // so these values are the ones left in place.
        GameLogic.applyParams(pauseItems, pauseParams);
        GameLogic.reset();
        pauseParams[9] = 0;
        if (gameMode == 1) {
            pauseItems[1][1] = 0;
        } else {
            pauseItems[1][1] = 1;
        }
        post(GameLogic.getKeyAction());
        post(27);
        post(26);
    }

    /**
     * Sets up the race round. The player and eight rows of moving targets travel along y, and the
     * player's rank is asked for later.
     */
    public static void buildTargetField(int levelIdx) {
        int[][] stages = (int[][]) levelData[3];
        int[] params = stages[levelIdx];
        // World y values carry 12 fractional bits, as toScreenY shows, so 32874496 is about 8026
        // pixels.
        cameraY = 32874496;
        player = new Tile();
        player.init(6, 0, 0, 0, 0);
        // Speeds are negative because progress means decreasing y. Phase 0 ends once RACE_START
        // minus player.y reaches 819200, and a tile with a smaller y counts as ahead.
        baseSpeed = (-983040 * params[1]) / 100;
        // The other speeds are fixed ratios of baseSpeed: fast 1.5x, slow 0.7x, cruise 1.2x and
        // start one third. For example, params[1] of 100 gives base -983040 and fast -1474560.
        fastSpeed = (baseSpeed * 15) / 10;
        slowSpeed = (baseSpeed * 7) / 10;
        cruiseSpeed = (baseSpeed * 12) / 10;
        startSpeed = baseSpeed / 3;
        player.speed = baseSpeed / 3;
        player.value = Math.abs(startSpeed);
        player.target = slowSpeed;
        Rng.randomInt(1, 2);
        targetsToPass = 0;
        rowGap = params[2];
        maxPerRow = params[3];
        minPerRow = params[4];
        boostCount = params[5];
        // params[0] is in seconds. raceTime counts milliseconds down by frameDelta in
        // updateTargetGame.
        raceTime = params[0] * 1000;
        result = 0;
        mainDeck.clear();
        int yOffset = Tile.RACE_START;
        for (int i = 0; i < 8; i++) {
            // targetsToPass is reused as this row's count. After the loop it holds the last row's
            // count, which phase 1 compares with the number of tiles ahead.
            targetsToPass = Rng.randomInt(minPerRow, maxPerRow);
            laneUsage = new int[laneCount];
            for (int j = 0; j < targetsToPass; j++) {
                // The offset is drawn from -half to half-1, and values of 0 or more are raised by
                // one, which skips 0. With laneCount 5 the offset is -2, -1, 1 or 2, giving lanes
                // 0, 1, 3 or 4.
                int laneOffset = Rng.randomInt((-(laneCount / 2)), (laneCount / 2) - 1);
                if (laneOffset >= 0) {
                    laneOffset++;
                }
                int lane = laneOffset + 2;
                boolean filled = true;
                for (int k = 0; k < laneCount; k++) {
                    // laneUsage holds four band bits per lane, and 15 means all four are
                    // taken. When every lane is full, generation stops early.
                    if (laneUsage[k] != 15) {
                        filled = false;
                    }
                }
                if (filled) {
                    phase = 0;
                    phaseTimer = 500;
                    return;
                } else {
                    // Moves to the next lane that is not full, wrapping around. The lane is found,
                    // so laneOffset is recomputed from lane.
                    while (laneUsage[lane] == 15) {
                        lane = (lane + 1) % laneCount;
                        laneOffset = lane - 2;
                    }
                    Tile t = mainDeck.add(6, 0, 0, 0);
                    // A lane's x is 120 plus 32 pixels per offset step.
                    t.x = 120 + (laneOffset << 5);
                    // The band starts at random and moves to the next free band, wrapping around.
                    // A lane here has at least one free band, so the search ends.
                    int band = Rng.randomInt(0, 3);
                    while ((laneUsage[lane] & (1 << band)) != 0) {
                        band = (band + 1) % 4;
                    }
                    laneUsage[lane] |= (1 << band);
                    // Each band bit is a 40-pixel band within a row, with up to 8 pixels of
                    // jitter.
                    t.y = ((yOffset)) + 81920 + (band * 163840) + (Rng.randomInt((-8), 8) << 12);
                    t.speed = cruiseSpeed;
                    t.target = cruiseSpeed;
                }
            }
            // Each row starts 160 pixels plus rowGap pixels after the last, in the same 12-bit
            // fixed point.
            yOffset += 655360 + (rowGap << 12);
        }
        phase = 0;
        phaseTimer = 500;
    }

    /**
     * The player is a separate Tile and is not in mainDeck, so only the targets are counted.
     */
    public static int countTilesAhead() {
        int sz = mainDeck.items.size();
        int count = 0;
        for (int i = 0; i < sz; i++) {
            Tile t = (Tile) mainDeck.items.elementAt(i);
            if (t.y < player.y) {
                count++;
            }
        }
        return count;
    }

    /**
     * For example, a world y 655360 past the camera maps to 160 screen pixels.
     */
    public static int toScreenY(int worldCoord) {
        return (worldCoord - cameraY) >> 12;
    }

    /**
     * Runs the race by phase. Phase 0 holds the start, phase 1 races until enough tiles are ahead,
     * and phases 3 and 2 alternate between boost or cruise and slow. Phase 4 follows when raceTime
     * ends, and phase 5 brakes to a stop and asks for the rank.
     */
    public static void updateTargetGame() {
        if (layoutChanged) {
            layoutNumberEntryButtons();
        }
        if (needsSetup) {
            updateLevelValue();
            buildTargetField(level);
            needsSetup = false;
        }
        player.update();
        // Phase 1 becomes the first boost once countTilesAhead reaches the last row's target
        // count.
        if (phase == 1 && countTilesAhead() >= targetsToPass) {
            phase = 3;
            phaseTimer = Rng.randomInt(2000, 4000);
            player.target = cruiseSpeed;
        }
        if (phase == 3) {
            phaseTimer -= frameDelta;
            // fastSpeed is used only while boostCount stays positive. Each end of phase 3 uses one
            // boost.
            if (boostCount > 0) {
                player.target = fastSpeed;
            } else {
                player.target = cruiseSpeed;
            }
            if (phaseTimer <= 0) {
                boostCount--;
                phase = 2;
                phaseTimer = Rng.randomInt(2000, 4000);
            }
        }
        if (phase == 2) {
            phaseTimer -= frameDelta;
            player.target = slowSpeed;
            if (phaseTimer <= 0) {
                phase = 3;
                phaseTimer = Rng.randomInt(2000, 5000);
            }
        }
        // Phase 4 lasts the 1000 ms set when the race time ran out. Then braking starts.
        if (4 == phase) {
            phaseTimer -= frameDelta;
            if (phaseTimer <= 0) {
                phase = 5;
                player.value = (player.speed * 1000) / 500;
                // stopY projects the stopping point as speed times 500, halved and divided by
                // 1000, plus 49152. For example, speed -983040 gives d -245760, so stopY is
                // player.y - 196608.
                int d = ((player.speed * 500) / 2) / 1000;
                stopY = ((player.y) + d + 49152);
                player.target = 0;
            }
        }
        if (5 == phase) {
            int sz = mainDeck.items.size();
            for (int i = 0; i < sz; i++) {
                Tile t = (Tile) mainDeck.items.elementAt(i);
                // During braking, tiles level with or behind the player stop. Tiles ahead keep
                // their speed.
                if (t.y >= player.y) {
                    t.speed = 0;
                }
            }
            // The stop comes when speed reaches zero or y passes stopY. y is snapped to stopY so
            // it does not go past it.
            if (player.speed == 0 || player.y <= stopY) {
                if (player.y <= stopY) {
                    player.y = stopY;
                }
                int tilesAhead = countTilesAhead();
                // The answer is the player's rank: the tiles ahead of the player plus one.
                targetValue = tilesAhead + 1;
                promptText = getText(508);
                setScreen(7);
            }
        }
        // raceTime only runs in phases 1 to 3.
        if (phase >= 1 && phase <= 3) {
            raceTime -= frameDelta;
            if (raceTime <= 0) {
                int sz = mainDeck.items.size();
                phase = 4;
                player.target = baseSpeed;
                // At the end of the race, tiles ahead move at fastSpeed and the rest at slowSpeed.
                for (int i = 0; i < sz; i++) {
                    Tile t = (Tile) mainDeck.items.elementAt(i);
                    if (t.y < player.y) {
                        t.speed = fastSpeed;
                    } else {
                        t.speed = slowSpeed;
                    }
                }
                phaseTimer = 1000;
            }
        }
        if (phase != 0) {
            mainDeck.update();
        } else {
            // In phase 0 mainDeck is not updated. The player is held at RACE_START while
            // phaseTimer (500 from the build) lasts, then moves until 819200, about 200 pixels, is
            // covered.
            phaseTimer -= frameDelta;
            if (phaseTimer > 0) {
                player.y = Tile.RACE_START;
            }
            if ((Tile.RACE_START - player.y) >= 819200) {
                phase = 1;
            }
        }
        // The camera follows so that the player stays at least 160 pixels from the camera's y.
        if (player.y - cameraY <= 655360) {
            cameraY = player.y - 655360;
        }
        // In phase 5 this runs after the follow rule, and places stopY 60 pixels (245760) from the
        // camera whenever it is that far or farther.
        if (phase == 5 && stopY - cameraY >= 245760) {
            cameraY = stopY - 245760;
        }
        // A time-up ends the race at once and empties the deck before screen 12.
        if (checkTimeUp()) {
            mainDeck.clear();
            setScreen(12);
        }
    }

    public static void setupMemoryRound() {
        mainDeck.clear();
        // Picks one of the tiles as the question; lanes and layers are chosen without repeats.
        answerIndex = Rng.randomInt(0, memoryStages[level][2] - 1);
        // Each question tile needs an unused layer and an unused lane. So memoryStages[level][2]
        // must not exceed 4 or the lane count, or the repeat loops would not end.
        int[] layerUsed = new int[4];
        int[] laneUsed = new int[auxDeck.items.size()];
        Tile.laneCounts = new int[4];
        memorySpeed = memoryStages[level][3];
        for (int i = 0; i < memoryStages[level][2]; i++) {
            int lane;
            do {
                lane = Rng.randomInt(0, auxDeck.items.size() - 1);
            } while (laneUsed[lane] == 1);
            laneUsed[lane] = 1;
            int layer = 0;
            do {
                layer = Rng.randomInt(0, 3);
            } while (layerUsed[layer] > 0);
            layerUsed[layer] = 1;
            if (answerIndex == i) {
                // The last argument marks the question tile with 1 and every other tile with 0.
                mainDeck.add(layer, lane, i, 1);
            } else {
                mainDeck.add(layer, lane, i, 0);
            }
        }
        memoryDelay = memoryStages[level][4];
        phase = 2;
        chosenLane = 0;
    }

    public static void updateMemoryGame() {
        // The lane buttons are laid again in phase 3 with the screen, after a layout change and
        // for each round (the lanes grow with the level).
        if (layoutChanged || getTick() == 0) {
            layoutNumberEntryButtons();
            buttonsAdded = false;
        }
        // The time-up test runs before setup and the phase switch. The rest of the frame still
        // runs after setScreen(12).
        if (checkTimeUp()) {
            setScreen(12);
        }
        if (needsSetup) {
            // layoutChanged is set so that the next frame lays the buttons again for the new
            // round.
            layoutChanged = true;
            updateLevelValue();
            auxDeck.clear();
            GameState.setupLanes();
            setupMemoryRound();
            needsSetup = false;
        }
        switch (phase) {
            case 2:
                mainDeck.update();
                // The round settles when every tile has reached its destination and none has a
                // positive gx. The answer time starts only then.
                boolean settled = true;
                for (int i = 0; i < mainDeck.items.size(); i++) {
                    Tile t = (Tile) mainDeck.items.elementAt(i);
                    if (t.x != t.destX || t.y != t.destY || t.gx > 0) {
                        settled = false;
                    }
                }
                if (settled) {
                    phase = 3;
                    elapsed = 0;
                }
                break;

            case 3:
                accumulateTime();
                chosenLane = (-1);
                // Each lane accepts either of two combined masks: 130 selects lane 2, 8200 lane 3,
                // 516 lane 0 and 2049 lane 1.
                if (isKeyPressed(128 | 2)) {
                    chosenLane = 2;
                } else if (isKeyPressed(8192 | 8)) {
                    chosenLane = 3;
                } else if (isKeyPressed(512 | 4)) {
                    chosenLane = 0;
                } else if (isKeyPressed(2048 | 1)) {
                    chosenLane = 1;
                }
                if (buttonsAdded == false) {
                    // The number of lane buttons grows with level: two below 33, three below 66
                    // and four from 66. This matches the limits checked below.
                    if (level < 33) {
                        addButton(10, 120, 75, 75, 512 | 4, false);
                        addButton(165, 120, 75, 75, 2048 | 1, false);
                    } else if (level < 66) {
                        addButton(5, 190, 75, 75, 512 | 4, false);
                        addButton(160, 193, 75, 75, 2048 | 1, false);
                        addButton(82, 96, 75, 75, 128 | 2, false);
                    } else {
                        addButton(10, 160, 75, 75, 512 | 4, false);
                        addButton(166, 159, 75, 75, 2048 | 1, false);
                        addButton(85, 92, 75, 75, 128 | 2, false);
                        addButton(85, 206, 75, 75, 8192 | 8, false);
                    }
                    buttonsAdded = true;
                }
                // A touched lane button's id is its mask, and it is mapped the same way as the
                // keys. The buttons are cleared and marked for re-layout once any of them is used.
                if (touchedButton != null && touchedButton.id != 201) {
                    if (touchedButton.id == (128 | 2)) {
                        chosenLane = 2;
                    } else if (touchedButton.id == (8192 | 8)) {
                        chosenLane = 3;
                    } else if (touchedButton.id == (512 | 4)) {
                        chosenLane = 0;
                    } else if (touchedButton.id == (2048 | 1)) {
                        chosenLane = 1;
                    }
                    clearButtons();
                    layoutChanged = true;
                }
                if (chosenLane >= 0) {
                    // A lane beyond those shown at this level is ignored, and the phase stays at
                    // 3.
                    if ((level < 33 && chosenLane <= 1) || (level >= 33 && level < 66 && chosenLane <= 2) || (level >= 66 && chosenLane <= 3)) {
                        phase = 4;
                        resultTimer = 0;
                    }
                }
                break;

            case 4:
                // In phase 4 the clock falls by elapsedTime() directly instead of by tick's
                // frameDelta.
                timeLeft -= elapsedTime();
                if (timeLeft <= 0) {
                    timeLeft = 0;
                }
                resultTimer++;
                // The answer is judged at resultTimer 15 of a 30-frame pause. At 30 a new round is
                // asked for and the phase goes back to 2.
                if (resultTimer == 15) {
                    // The answer is right when the question tile's kind, its lane as
                    // drawMemoryGame uses it, equals the chosen lane.
                    if (mainDeck.get(answerIndex).kind == chosenLane) {
                        result = 1;
                    } else {
                        result = (-1);
                    }
                    resultFrame = result == 1 ? 2 : 3;
                    resolveRound();
                }
                if (resultTimer >= 30) {
                    result = 0;
                    needsSetup = true;
                    phase = 2;
                }
                break;

            default:
                break;
        }
    }

    public static void drawMemoryGame() {
        showStageMessage();
        drawTimeLeft(-1, -1);
        drawHeader();
        if (contentVisible) {
            switch (phase) {
                case 2:
                    mainDeck.draw();
                    auxDeck.draw();
                    drawCaption(getText(509), 60, false);
                    break;

                case 3: {
                    // The question tile's value is its icon frame in sprite 46, and it is shown
                    // inside the label.
                    int answerIcon = ((Tile) mainDeck.items.elementAt(answerIndex)).value;
                    auxDeck.draw();
                    drawLabelPair(getText(510), getText(511), 0, 60, 46, 0 + answerIcon, false, 40, 20, 10, true);
                    break;
                }

                case 4: {
                    int answerIcon = ((Tile) mainDeck.items.elementAt(answerIndex)).value;
                    drawLabelPair(getText(510), getText(511), 0, 60, 46, 0 + answerIcon, false, 40, 20, 10, true);
                    auxDeck.draw();
                    if (chosenLane >= 0) {
                        int lane = ((Tile) mainDeck.items.elementAt(answerIndex)).kind;
                        Tile laneTile = (Tile) auxDeck.items.elementAt(lane);
                        int iconX = Rng.fromFixed(laneTile.x) + 30;
                        // Lane 1 stacks its icons leftward and every other lane rightward, 30 pixels
                        // apart.
                        if (lane == 1) {
                            iconX = Rng.fromFixed(laneTile.x) - 30;
                        }
                        // Every tile in the question tile's lane is listed beside that lane's
                        // tile, in deck order.
                        for (int i = 0; i < mainDeck.items.size(); i++) {
                            Tile t = (Tile) mainDeck.items.elementAt(i);
                            if (t.kind == lane) {
                                drawSprite(46, 0 + t.value, frameCounter, iconX, Rng.fromFixed(t.y));
                                if (lane == 1) {
                                    iconX -= 30;
                                } else {
                                    iconX += 30;
                                }
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            // Feedback appears only after resultTimer passes 15, when resolveRound has already
            // run.
            if (phase == 4 && resultTimer > 15) {
                drawAnswerFeedback();
            }
        }
    }

    public static void startSequenceRound() {
        mainDeck.clear();
        sequenceTime = 0;
        // remainingTime is the countdown that tickCountdown reduces.
        remainingTime = sequenceStages[level][3];
        repeatCount = 0;
        // A different symbol is drawn until it differs from lastSymbol. This needs at least two
        // symbols at this level, or the loop does not end.
        do {
            currentSymbol = Rng.randomInt(0, sequenceStages[level][0] - 1);
        } while (currentSymbol == lastSymbol);
        phase = 2;
    }

    public static int nextSequenceValue() {
        int symbol = currentSymbol;
        // When randomInt(0, 100) is below 60, a symbol other than the current one is drawn.
        // Otherwise the current symbol repeats and repeatCount grows.
        if (Rng.randomInt(0, 100) < 60) {
            do {
                symbol = Rng.randomInt(0, sequenceStages[level][0] - 1);
            } while (symbol == currentSymbol);
        }
        if (symbol == currentSymbol) {
            repeatCount++;
        }
        return symbol;
    }

    public static void updateSelector() {
        if (touchedButton != null && touchedButton.id < 201) {
            selectedIndex = touchedButton.id;
            // In game 38 a touch also freezes the timer and moves to phase 11.
            if (gameScreen == 38) {
                freezeTimer();
                phase = 11;
            }
        }
        // Key 516 steps back and key 2049 steps forward, wrapping around choiceCount. For example,
        // with 5 choices, stepping back from 0 gives (0+5-1)%5 = 4.
        if (isKeyPressed(516)) {
            selectedIndex = (selectedIndex + choiceCount - 1) % choiceCount;
            playSound(20);
        }
        if (isKeyPressed(2049)) {
            selectedIndex = (selectedIndex + 1) % choiceCount;
            playSound(20);
        }
        // Confirmation comes from key mask 1040 or a released touch on any button other than 201.
        if (isKeyPressed((1024 | 16)) || (touchReleased && touchedButton != null && touchedButton.id != 201)) {
            // Games 36 and 38 keep the touch state. Every other game consumes it here.
            if (gameScreen != 36 && gameScreen != 38) {
                touchReleased = false;
                touchedButton = null;
            }
            if (correctIndex == selectedIndex) {
                result = 1;
            } else {
                result = (-1);
            }
            // Games 36 and 38 judge the answer themselves once it is complete.
            if (result != 0 && gameScreen != 36 && gameScreen != 38) {
                setScreen(11);
            }
            playSound(23);
            if (gameScreen == 28) {
                clearButtons();
            }
        }
    }

    /**
     * Symbol i is drawn in column (i+offset)%len of a row centred in 240 pixels, so offset rotates
     * the row. A marker icon is then placed over column selCol.
     */
    public static void drawGridRow(int symbolSprite, boolean stillFrames, int offset, int selCol, int cellW, int rowY, int dx, int dy, int iconSprite, int iconFrame) {
        int len = symbols.length;
        // For example, 4 cells of 50 give ox (240-200)>>1 = 20, so the first centre is at 45.
        int ox = 240 - (len * cellW);
        ox >>= 1;
        for (int i = 0; i < len; i++) {
            int idx = (i + offset) % len;
            int cx = (ox + (cellW / 2)) + (idx * cellW);
            // Sprite 18 cells get a shadowed 28-pixel backing box, drawn before the symbol.
            if (18 == symbolSprite) {
                fillBox(graphics, cx + dx, rowY + dy, 28, 28, 28976);
                fillBox(graphics, cx + dx - 1, rowY + dy - 1, 28, 28, 2272312);
            }
            if (symbolSprite != -1) {
                if (stillFrames) {
                    if (18 == symbolSprite) {
                        // low 16 bits hold the frame, high 16 bits the palette
                        int symbolFrame = symbols[i] & 65535;
                        // Every entry in paletteShifts moves the frame by its value before
                        // drawing.
                        for (int j = 0; j < paletteShiftCount; j++) {
                            symbolFrame += paletteShifts[j];
                        }
                        int paletteIdx = symbols[i] >> 16 & 65535;
                        sprites[18].setPalette(paletteIdx);
                        drawSprite(symbolSprite, symbolFrame, cx + dx, rowY + dy);
                    } else if (symbols[i] < 0) {
                        int color = 0;
                        for (int j = 0; j < markedCount; j++) {
                            if (markedIndices[j] == i) {
                                color = 2;
                            }
                        }
                        drawText("" + (0 - symbols[i]), cx + dx, rowY + dy, 0x5010 | color, 0);
                    } else {
                        drawSprite(symbolSprite, symbols[i], cx + dx, rowY + dy);
                    }
                } else {
                    drawSprite(symbolSprite, symbols[i], getTick(), cx + dx, rowY + dy);
                }
            }
            // With showParity, sprite 32 symbols get an overlay frame 36 plus oddFrame or
            // evenFrame, chosen by whether the index is odd.
            if (showParity && symbolSprite == 32) {
                drawSprite(symbolSprite, 36 + (((i & 1) == 1 ? oddFrame : evenFrame)), 0, cx + dx, rowY + dy);
            }
        }
        // In game 28 the buttons are rebuilt when the row length changes. Per-cell buttons are
        // added only once, and only when rowY equals the previous call's value, so a row still
        // moving vertically gets none.
        if (gameScreen == 28) {
            if (buttonRowCount != len) {
                clearButtons();
                addButton(0, 290, 45, 30, 201, false);
            }
            buttonRowCount = len;
            if (buttonsAdded == false && buttonRowY == rowY) {
                for (int i = 0; i < len; i++) {
                    int idx = (i + offset) % len;
                    int cx = (ox + cellW) + (idx * cellW);
                    addButton(cx + dx - 20, rowY + dy, 30, 30, i, false);
                }
                buttonsAdded = true;
            }
            buttonRowY = rowY;
        }
        // The marker's x is found from selCol with the same centring as the symbols.
        int lx = (ox + (cellW / 2)) + (selCol * cellW);
        answerShown = showAnswer;
        int frameIndex = iconFrame;
        long frame;
        // When the answer is shown and the timer is past 5, a wrong pick gets frame +2 at the
        // picked column. The marker then moves to correctIndex with frame +1.
        if (showAnswer && stateTimers[stateIndex] > 5) {
            if (correctIndex != selectedIndex) {
                drawSprite(iconSprite, iconFrame + 2, getTick(), lx, rowY);
                lx = (ox + (cellW / 2)) + (correctIndex * cellW);
            }
            frameIndex = iconFrame + 1;
            frame = getTick();
        } else {
            // The marker's animation stops at frame 0 once a result exists or on screen 11.
            frame = ((result != 0) || screenId == 11) ? 0 : getTick();
        }
        drawSprite(iconSprite, frameIndex, frame, lx, rowY);
    }

    /**
     * drawGridRow with still frames off and no dx or dy offset.
     */
    public static void drawGridRowAt(int symbolSprite, int offset, int selCol, int cellW, int rowY, int iconSprite, int iconFrame) {
        drawGridRow(symbolSprite, false, offset, selCol, cellW, rowY, 0, 0, iconSprite, iconFrame);
    }

    public static void buildPathLevel(int levelIdx) {
        byte[][] stages = (byte[][]) levelData[5];
        byte[] params = stages[levelIdx];
        symbolCount = params[0];
        choiceCount = params[1];
        viewType = params[2];
        viewX = 120;
        viewY = 126;
        // viewSizes holds three values per view type: size, speed and range.
        viewSize = Tables.viewSizes[viewType * 3];
        viewSpeed = Tables.viewSizes[(viewType * 3) + 1];
        viewRange = Tables.viewSizes[(viewType * 3) + 2];
        viewHalf = viewSize >> 1;
        startSymbol = Rng.randomInt(0, 5);
        mainDeck.clear();
        boolean[] usedSymbol = new boolean[6];
        boolean[] usedCell = new boolean[12];
        symbols = new int[choiceCount];
        int n = 0;
        // symbols[0] is always startSymbol. drawScene rotates the row by correctIndex, so this
        // symbol lands in column correctIndex.
        symbols[n++] = 0 + startSymbol;
        usedSymbol[startSymbol] = true;
        for (int i = 0; i < symbolCount; i++) {
            int symbol;
            // Probing from a random start finds a symbol not used yet. With only six symbols,
            // symbolCount plus the start symbol must not exceed 6, or the probe never stops.
            for (symbol = Rng.randomInt(0, 5); usedSymbol[symbol]; symbol = (symbol + 1) % 6) {}
            // Only choiceCount - 1 of the picks go into symbols. Extra picks still get a tile, and
            // their symbol is used up.
            if (n < symbols.length) {
                symbols[n++] = 0 + symbol;
            }
            usedSymbol[symbol] = true;
            Tile t = mainDeck.add(1, 0, 0, 0);
            int cellIdx;
            // Same probing over 12 cells, laid out as 3 rows of 4. So symbolCount must not exceed
            // 12.
            for (cellIdx = Rng.randomInt(0, 11); usedCell[cellIdx]; cellIdx = (cellIdx + 1) % 12) {}
            usedCell[cellIdx] = true;
            // For example, cell 7 is row 1, column 3, which places the tile at x 172, y 126.
            int row = cellIdx / 4;
            int col = cellIdx % 4;
            t.x = 67 + (col * 35);
            t.y = 96 + (row * 30);
            // target keeps the row so that drawScene can draw tiles row by row.
            t.target = row;
            t.setSprite(46, 0 + symbol);
        }
        correctIndex = Rng.randomInt(0, choiceCount - 1);
        selectedIndex = initialSlot(choiceCount);
        answered = false;
        needsSetup = false;
        result = 0;
        phase = 0;
        symbolRowY = 470;
    }

    /**
     * Draws the clipped window of tiles in phase 1, and the choice row and caption whenever
     * content is visible and the screen is not 12.
     */
    public static void drawScene() {
        GameLogic.drawBackground(graphics, 0, 0, 11);
        if (contentVisible && screenId != 12) {
            if (phase == 1) {
                graphics.setClip(viewX - viewSize / 2, viewY - viewSize / 2, (viewSize), (viewSize));
                Painter.setColor(graphics, 820529);
                Painter.fillRect(graphics, viewX - viewSize / 2, viewY - viewSize / 2, viewSize - 1, viewSize - 1);
                // Drawing rows 0, 1 and 2 in order makes lower rows overlap the ones above.
                for (int row = 0; row < 3; row++) {
                    for (int i = 0; i < mainDeck.items.size(); i++) {
                        Tile t = (Tile) mainDeck.items.elementAt(i);
                        if (t.target == row) {
                            t.draw();
                        }
                    }
                }
                resetClip();
            }
            drawCaption(getText(515), 210, false);
            // showAnswer is set only for this one drawGridRowAt call on screen 11, and is cleared
            // right after.
            if (screenId == 11) {
                showAnswer = true;
            }
            drawGridRowAt(46, correctIndex, selectedIndex, 50, symbolRowY, 47, 25);
            showAnswer = false;
        }
        drawHeader();
        drawTimeLeft(-1, -1);
    }

    public static void buildBlockColumns(int levelIdx) {
        clearTimers();
        setTimer(0, 1000);
        byte[][] stages = (byte[][]) levelData[6];
        // The first three bytes are width, height and depth. Each column then takes four bytes: x,
        // z, minimum length and maximum length.
        byte[] params = stages[levelIdx];
        shapeWidth = params[0];
        shapeHeight = params[1];
        shapeDepth = params[2];
        int columns = (params.length - 3) / 4;
        boolean sameAsLast = true;
        // regenerate until the layout differs from the previous round
        do {
            int[][] layout = new int[columns][3];
            boolean[][][] shape = new boolean[shapeWidth][shapeHeight][shapeDepth];
            targetValue = 0;
            for (int i = 0; i < columns; i++) {
                int r = params[3 + (i << 2)];
                int c = params[3 + (i << 2) + 1];
                int len = Rng.randomInt(params[3 + (i << 2) + 2], params[3 + (i << 2) + 3]);
                for (int j = 0; j < len; j++) {
                    // A column fills y from 0 to len-1 at its x and z. targetValue adds up the
                    // lengths, so it counts the filled cells when columns don't overlap.
                    shape[r][j][c] = true;
                }
                layout[i][0] = r;
                layout[i][1] = c;
                layout[i][2] = len;
                targetValue += len;
            }
            // The first round, or a column count that differs from the last, is always accepted.
            if (lastShape == null || lastShape.length != layout.length) {
                sameAsLast = false;
            } else {
                for (int i = 0; i < lastShape.length; i++) {
                    if (lastShape[i][0] != layout[i][0] || lastShape[i][1] != layout[i][1] || lastShape[i][2] != layout[i][2]) {
                        sameAsLast = false;
                        break;
                    }
                }
            }
            // sameAsLast becomes false when the layout differs from the last one or when there is
            // none. Only then is it accepted; otherwise the loop rerolls.
            if (!sameAsLast) {
                lastShape = layout;
                startNumberEntry();
                mainDeck.clear();
                for (int i = 0; i < shapeWidth; i++) {
                    for (int j = 0; j < shapeHeight; j++) {
                        for (int k = 0; k < shapeDepth; k++) {
                            // A tile is made for every empty cell, and for every filled cell on a
                            // face where some index is 0. Filled interior cells get no tile.
                            // Filled face cells are marked kind 1.
                            if (!shape[i][j][k] || i == 0 || j == 0 || k == 0) {
                                Tile t = mainDeck.add(1, 0, 0, 0);
                                if (shape[i][j][k] && (i == 0 || j == 0 || k == 0)) {
                                    t.shown = false;
                                    t.kind = 1;
                                } else {
                                    t.shown = false;
                                }
                                t.gx = i;
                                t.gy = j;
                                t.gz = k;
                                t.setSprite(30, 0);
                                // Cells are projected with the isoAxes pairs, one x,y step per
                                // axis, from an origin at 120,100.
                                t.x = 120 + (i * Tables.isoAxes[0]) + (j * Tables.isoAxes[2]) + (k * Tables.isoAxes[4]);
                                t.y = 100 + (i * Tables.isoAxes[1]) + (j * Tables.isoAxes[3]) + (k * Tables.isoAxes[5]);
                            }
                        }
                    }
                }
                // order tiles by descending distance from the origin for drawing
                Vector sorted = new Vector();
                int n = mainDeck.items.size();
                int[] dist = new int[n];
                for (int i = 0; i < n; i++) {
                    Tile t = (Tile) mainDeck.items.elementAt(i);
                    dist[i] = (t.gy * t.gy) + (t.gz * t.gz) + (t.gx * t.gx);
                }
                // A selection sort that puts the farthest first: each pass takes the largest
                // remaining distance and marks it -1. When distances are equal, the lower index
                // comes first.
                long max = 0;
                for (int i = 0; i < n; i++) {
                    max = -1;
                    int best = -1;
                    for (int j = 0; j < n; j++) {
                        if (max < dist[j]) {
                            max = dist[j];
                            best = j;
                        }
                    }
                    sorted.addElement(mainDeck.items.elementAt(best));
                    dist[best] = (-1);
                }
                mainDeck.items = sorted;
                phase = 0;
                result = 0;
                revealRow = shapeHeight - 1;
                // In mode 2 and mode 1 subMode 1, auxDeck is replaced by a new deck of 3 or 4
                // items.
                if (gameMode == 2 || (gameMode == 1 && subMode == 1)) {
                    auxDeck.clear();
                    auxDeck = null;
                    int count = Rng.randomInt(3, 4);
                    auxDeck = new Deck(13, count, 0);
                    for (int i = 0; i < count; i++) {
                        auxDeck.add(i, shapeWidth, 0, 0);
                    }
                }
                keypadOffsetY = (-10);
                layoutNumberEntryButtons();
                // break leaves the loop right after an accepted layout. The while condition only
                // repeats a rejected one.
                break;
            }
        } while (sameAsLast);
    }

    public static void updateBlockCount() {
        if (layoutChanged) {
            layoutNumberEntryButtons();
        }
        if (needsSetup) {
            updateLevelValue();
            buildBlockColumns(level);
            // The build is repeated until the deck has at least one tile.
            while (mainDeck.items.size() <= 0) {
                buildBlockColumns(level);
            }
            needsSetup = false;
        }
        if (gameMode == 2 || (gameMode == 1 && subMode == 1)) {
            if (auxDeck != null) {
                auxDeck.update();
            }
        }
        // In phase 0, every fourth tick flips shown for one y row, from the top row down and
        // skipping kind 1. Phase 1 begins when the rows run out.
        if (phase == 0 && (getTick() % 4) == 0) {
            for (int i = 0; i < mainDeck.items.size(); i++) {
                Tile t = (Tile) mainDeck.items.elementAt(i);
                if (revealRow == t.gy && t.kind != 1) {
                    t.shown = !t.shown;
                }
            }
            revealRow--;
            if (revealRow < 0) {
                phase = 1;
                elapsed = 0;
            }
        }
        if (phase == 1) {
            // Phase 1 is number entry. Once updateInput sets a result, the timer is frozen and
            // phase 2 starts.
            updateInput();
            if (result != 0) {
                freezeTimer();
                phase = 2;
            }
        }
        if (phase == 2) {
            // The reveal gets faster as the count grows: 3 cells reveal one tile every 2 ticks,
            // and 4 or more reveal one every tick.
            int delay = 5 - targetValue;
            if (delay <= 0) {
                delay = 1;
            }
            if ((getTick() % delay) == 0) {
                boolean revealedOne = false;
                for (int i = 0; i < mainDeck.items.size(); i++) {
                    Tile t = (Tile) mainDeck.items.elementAt(i);
                    if (!t.shown) {
                        t.shown = true;
                        revealedOne = true;
                        break;
                    }
                }
                // Screen 11 follows once every tile is shown.
                if (!revealedOne) {
                    setScreen(11);
                }
            }
        }
        if (checkTimeUp()) {
            setScreen(12);
        }
    }

    public static void setupSortLevel() {
        int total = sortStages[level][0];
        slotOrder = new int[total];
        for (int i = 0; i < slotOrder.length; i++) {
            slotOrder[i] = -1;
        }
        // slotOrder becomes a random permutation that maps each screen slot to a value index.
        for (int i = 0; i < total; i++) {
            int slot;
            do {
                slot = Rng.randomInt(0, total - 1);
            } while (slotOrder[slot] >= 0);
            slotOrder[slot] = i;
        }
        sortValues = new int[sortStages[level][0]];
        picked = new int[sortStages[level][0]];
        rowLength = sortStages[level][0];
        rowCount = 1;
        expectedOrder = new int[sortStages[level][0]];
        phase = 2;
        // More than five values are split into two rows of half each; for example, 8 gives two
        // rows of 4.
        if (sortStages[level][0] > 5) {
            rowLength = sortStages[level][0] / 2;
            rowCount = 2;
        }
        // Each value adds a random step to the previous one, starting from column 1. With positive
        // steps the values rise; for example, start 10 with steps 3, 2, 4 gives 13, 15, 19.
        int value = sortStages[level][1];
        for (int i = 0; i < sortValues.length; i++) {
            value += Rng.randomInt(sortStages[level][2], sortStages[level][3]);
            sortValues[i] = value;
        }
        pickIndex = 0;
        result = 0;
        pickHistory = new int[10];
        tileStates = new int[sortStages[level][0]];
        tileTimers = new int[sortStages[level][0]];
        mainDeck.clear();
        // Each round's numbers take their key slots afresh.
        keyValues = new int[10];
        for (int i = 0; i < slotOrder.length; i++) {
            if (slotOrder[i] >= 0) {
                // One tile per slot. It carries its value, and findOrAssignSlot gives it a slot in
                // the fresh keyValues.
                mainDeck.add(i, GameLogic.findOrAssignSlot(sortValues[slotOrder[i]]), sortValues[slotOrder[i]], 0);
            }
        }
        int evens = 0;
        int odds = 0;
        if (gameMode == 2 || (gameMode == 1 && subMode == 1)) {
            for (int i = 0; i < sortValues.length; i++) {
                if (sortValues[i] % 2 == 0) {
                    evens++;
                }
                if (sortValues[i] % 2 == 1) {
                    odds++;
                }
            }
            // rules 0/1 always allowed, odd and even rules only with enough such values
            int[] requirements = {1, 1, 0, 0, 0, 0};
            // Odd rules need at least three odd values and at least one even one, and even rules
            // need the reverse.
            if (!(odds < 3 || odds >= sortValues.length)) {
                requirements[2] = 1;
                requirements[3] = 1;
            }
            if (!(evens < 3 || evens >= sortValues.length)) {
                requirements[4] = 1;
                requirements[5] = 1;
            }
            do {
                sortRule = Rng.randomInt(0, 5);
            } while (requirements[sortRule] == 0);
        } else {
            sortRule = -1;
        }
        int pos = 0;
        pickTarget = sortStages[level][0];
        // sortRule -1 or 0 expects sortValues in stored order, and rule 1 expects it reversed.
        if (sortRule <= 0) {
            for (int i = 0; i < expectedOrder.length; i++) {
                expectedOrder[i] = sortValues[i];
            }
        }
        if (sortRule == 1) {
            for (int i = expectedOrder.length - 1; i >= 0; i--) {
                expectedOrder[pos] = sortValues[i];
                pos++;
            }
        }
        if (sortRule == 2) {
            // pickTarget counts only the matching values, so entries of expectedOrder past it are
            // never checked.
            pickTarget = odds;
            for (int i = 0; i < sortValues.length; i++) {
                if (sortValues[i] % 2 == 1) {
                    expectedOrder[pos] = sortValues[i];
                    pos++;
                }
            }
        }
        if (sortRule == 3) {
            pickTarget = odds;
            for (int i = sortValues.length - 1; i >= 0; i--) {
                if (sortValues[i] % 2 == 1) {
                    expectedOrder[pos] = sortValues[i];
                    pos++;
                }
            }
        }
        if (sortRule == 4) {
            pickTarget = evens;
            for (int i = 0; i < sortValues.length; i++) {
                if (sortValues[i] % 2 == 0) {
                    expectedOrder[pos] = sortValues[i];
                    pos++;
                }
            }
        }
        if (sortRule == 5) {
            pickTarget = evens;
            for (int i = sortValues.length - 1; i >= 0; i--) {
                if (sortValues[i] % 2 == 0) {
                    expectedOrder[pos] = sortValues[i];
                    pos++;
                }
            }
        }
        elapsed = 0;
        selection = initialSlot(sortStages[level][0]);
    }

    private static void advanceSelection(int key) {
        int doneCount = 0;
        for (int i = 0; i < picked.length; i++) {
            doneCount += picked[i];
        }
        // Returns when every slot is picked, because the search loops below would never end
        // otherwise.
        if (doneCount == picked.length) {
            return;
        }
        // Keys 516 and 2049 step back or forward through the slots with wraparound, skipping
        // picked ones.
        if (key == 516) {
            do {
                selection = (selection + sortStages[level][0] - 1) % sortStages[level][0];
            } while (picked[selection] == 1);
            return;
        }
        if (key == 2049) {
            do {
                selection = (selection + 1) % sortStages[level][0];
            } while (picked[selection] == 1);
            return;
        }
        // With two rows, 130 or 8200 switch to the other row in the same column. For example, with
        // rowLength 4, slot 5 goes to slot 1.
        if ((key == 130 || key == 8200) && rowCount == 2) {
            int pickedInRow = 0;
            int rowStart = selection > (rowLength - 1) ? 0 : rowLength;
            int rowEnd = selection > (rowLength - 1) ? rowLength - 1 : (rowLength << 1) - 1;
            for (int i = rowStart; i <= rowEnd; i++) {
                pickedInRow += picked[i];
            }
            // Nothing changes when the other row is fully picked.
            if (pickedInRow == rowLength) {
                return;
            }
            selection = rowStart + ((selection + rowLength) % rowLength);
            if (picked[selection] == 1) {
                // From a picked slot, the search steps right in the left half of the row and left
                // in the right half, wrapping within that row.
                if ((selection % rowLength) <= (rowLength / 2)) {
                    do {
                        selection = rowStart + ((selection - rowStart + 1) % rowLength);
                    } while (picked[selection] == 1);
                } else {
                    do {
                        selection = rowStart + ((selection - rowStart + rowLength - 1) % rowLength);
                    } while (picked[selection] == 1);
                }
            }
        }
    }

    public static void updateSortGame() {
        // The tiles' buttons come with the screen (its first frame) and after a layout change.
        if (layoutChanged || getTick() == 0) {
            clearButtons();
            for (int i = 0; i < mainDeck.items.size(); i++) {
                if (picked[i] != 1) {
                    addButton(GameLogic.findTileById(i).x - 20, GameLogic.findTileById(i).y - 20, 40, 40, i, false);
                }
            }
            addButton(0, 290, 45, 30, 201, false);
            layoutChanged = false;
        }
        // The time-up test runs before setup, and the rest of the frame still runs.
        if (checkTimeUp()) {
            setScreen(12);
        }
        if (needsSetup) {
            updateLevelValue();
            setupSortLevel();
            needsSetup = false;
            // The buttons are rebuilt right after setup, since the round's slots and positions
            // change.
            clearButtons();
            addButton(0, 290, 45, 30, 201, false);
            for (int i = 0; i < mainDeck.items.size(); i++) {
                if (picked[i] != 1) {
                    addButton(GameLogic.findTileById(i).x - 20, GameLogic.findTileById(i).y - 20, 40, 40, i, false);
                }
            }
        }
        accumulateTime();
        if (touchedButton != null && touchedButton.id < 201) {
            selection = touchedButton.id;
        }
        tickCountdown();
        // Only one input is handled per frame, and a movement key takes priority over
        // confirmation.
        if (isKeyPressed(516)) {
            advanceSelection(516);
        } else if (isKeyPressed(2049)) {
            advanceSelection(2049);
        } else if (isKeyPressed(130)) {
            advanceSelection(130);
        } else if (isKeyPressed(8200)) {
            advanceSelection(8200);
        } else if (isKeyPressed((1024 | 16)) || (touchReleased && touchedButton != null && touchedButton.id != 201)) {
            // A slot that is already picked ignores confirmation.
            if (picked[selection] == 0) {
                spawnEffect(GameLogic.findTileById(selection).x - 20 << 1, GameLogic.findTileById(selection).y - 20 << 1, 40 * 2, 40 * 2, selection);
                touchReleased = false;
                touchedButton = null;
                playSound(24);
                picked[selection] = 1;
                // The picked tile's value is compared with the next expected value. A match
                // advances pickIndex, and reaching pickTarget wins. The first mismatch ends the
                // round and remembers the slot.
                if (expectedOrder[pickIndex] == sortValues[slotOrder[selection]]) {
                    tileStates[selection] = 2;
                    pickIndex++;
                    if (pickIndex >= pickTarget) {
                        setScreen(11);
                        GameLogic.registerResult(1);
                    }
                } else {
                    tileStates[selection] = 1;
                    setScreen(11);
                    GameLogic.registerResult(-1);
                    wrongIndex = selection;
                }
            }
        }
    }

    public static void drawSortGame() {
        showStageMessage();
        drawTimeLeft(-1, -1);
        drawHeader();
        // The caption is text 76 + sortRule, so sortRule -1 outside the rule modes uses text 75.
        drawCaption(getText(76 + sortRule), 40 * 2, false);
        if (contentVisible) {
            for (int i = 0; i < mainDeck.items.size(); i++) {
                Tile t = (Tile) mainDeck.items.elementAt(i);
                int idx = t.gx;
                // A tile is hidden once its state reaches 3.
                if (slotOrder[idx] >= 0 && tileStates[idx] < 3) {
                    t.draw();
                }
            }
            if (result == 1) {
                drawSprite(47, 25, 0, GameLogic.findTileById(selection).x, GameLogic.findTileById(selection).y);
            } else if (result == (-1)) {
                drawSprite(47, 27, 0, GameLogic.findTileById(wrongIndex).x, GameLogic.findTileById(wrongIndex).y);
                for (int i = 0; i < mainDeck.items.size(); i++) {
                    Tile t = (Tile) mainDeck.items.elementAt(i);
                    // After a wrong pick, the tiles whose target holds the value that was expected
                    // are marked with frame 26.
                    if (expectedOrder[pickIndex] == t.target) {
                        drawSprite(47, 26, 0, GameLogic.findTileById(t.gx).x, GameLogic.findTileById(t.gx).y);
                    }
                }
            }
        }
        graphics.setColor(16711680);
        // A tile marked right or wrong (states 1 and 2) stays for five draws and then goes to
        // state 3, which hides it.
        for (int i = 0; i < tileStates.length; i++) {
            if (tileStates[i] > 0 && tileStates[i] < 3) {
                tileTimers[i]++;
                if (tileTimers[i] >= 5) {
                    tileStates[i] = 3;
                }
            }
        }
    }
}
