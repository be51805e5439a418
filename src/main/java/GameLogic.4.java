public final class GameLogic extends GameState {


    /**
     * GameLogic [method] getIndexOfClosest.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    private static int getIndexOfClosest(int id) {
        // Returns 0 when no slot has the given id, so a missing link falls back to slot 0.
        int index = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][9] == id) {
                index = i;
                break;
            }
        }

        return index;
    }
//</editor-fold>


    /**
     * GameLogic [method] updateState2.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    public static void updateState2() {
        // Timer
        if (GameScreens.tickCountdown()) {
            // Screen 12 is shown when the countdown runs out, before any level work.
            setScreen(12);
        }

        // Need to reload
        if (needsRebuild) {
            // While paused, a pending rebuild waits; needsRebuild stays set so the rebuild runs
            // once play resumes.
            if (paused && canSkip()) {
                return;
            }

            GameScreens.updateLevelValue();
            parseLevelEntries();
            needsRebuild = false;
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
                if (isHeld(516)) {
                    // Adding order.length before subtracting keeps the index non-negative when
                    // wrapping back from 0.
                    cursor = (cursor + order.length - 1) % order.length;
                } else if (isHeld(2049)) {
                    cursor = (cursor + 1) % order.length;
                } else if (wasPressed(1040)) {
                    // Activate ball
                    frameTimer = 0L;
                    phase = 1;
                    slots[order[cursor]][8] = 1; // Set state
                }

                // The slot selectors are drawn once per board; boardDrawn stops them being redrawn
                // every frame.
                if (!boardDrawn) {
                    for (int i = 0; i < order.length; i++) {
                        drawSlot(slots[order[i]][2] - 10, slots[order[i]][3] - 35, 23, 35, i, false);
                    }
                    boardDrawn = true;
                }

                // Jump to target
                if ((pendingJump != null) && (pendingJump.target != 201)) {
                    cursor = pendingJump.target;
                    frameTimer = 0L;

                    phase = 1;
                    slots[order[pendingJump.target]][8] = 1; // Set state
                    pendingJump = null;
                    resetInput();
                    drawSlot(0, 290, 45, 30, 201, false);
                    return;
                }
                break;
            case 1: // Drop ball
                // settleTimer becomes 1 on the first frame so counting can start. Any activity
                // resets it to 0 and stops the count.
                if (settleTimer == 0) {
                    settleTimer = 1;
                }

                for (int i = 0; i < slots.length; i++) {
                    // Advance the state of activated slots
                    if (slots[i][8] > 0 && slots[i][8] < 4) {
                        slots[i][8]++;
                        settleTimer = 0;
                    }

                    if (slots[i][8] == 3) {
                        // Activate the linked slots
                        if (slots[i][6] > 0) {
                            int index = getIndexOfClosest(slots[i][6]);
                            // Only idle slots are triggered, so each slot is counted toward
                            // matchedCount at most once.
                            if (slots[index][8] == 0) {
                                slots[index][8] = 1;
                                if (slots[index][5] == 1) {
                                    matchedCount++;
                                }
                                settleTimer = 0;
                            }
                        }

                        if (slots[i][7] > 0) {
                            int index = getIndexOfClosest(slots[i][7]);
                            if (slots[index][8] == 0) {
                                slots[index][8] = 1;
                                if (slots[index][5] == 1) {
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
        drawBackground();

        // Draw Header
        GameScreens.drawHeader();

        if (visible) {
            // Draw Title
            GameScreens.drawOption(getString(525), 50, false);

            switch (phase) {
                case 0:
                case 1:
                    // During scrolling, the board is first drawn only inside the view window.
                    if ((keyState == 2 || (keyState == 1 && keyAux == 1)) && phase == 0) {
                        canvas.setClip(clipX, clipY, clipW, clipH);
                    }
                    for (int i = 0; i < slots.length; i++) {
                        if (slots[i][0] == 0) {
                            continue;
                        }
                        int sY = slots[i][3];

                        sprites[34].setFrame(slots[i][1]); // Ball type
                        if (slots[i][5] == 2) {
                            drawFrame(34, slots[i][8] + 18, slots[i][2], slots[i][3]);
                        } else {
                            drawFrame(34, slots[i][8], slots[i][2], slots[i][3]);
                        }

                        if (slots[i][5] == 1) {
                            if (slots[i][8] == 0) {
                                drawOverlay(34, 2, sheet, slots[i][2], sY);
                            } else {
                                drawOverlay(34, 3, sheet, slots[i][2], sY);
                            }
                        }
                    }

                    if ((keyState == 2 || (keyState == 1 && keyAux == 1)) && phase == 0) {
                        // Draws the board again, clipped to the strip below the play area.
                        canvas.setClip(0, canvasMaxY + 15, 240, 320 - canvasMaxY);
                        for (int i = 0; i < slots.length; i++) {
                            if (slots[i][0] == 0) {
                                continue;
                            }
                            int sY = slots[i][3];

                            sprites[34].setFrame(slots[i][1]); // Ball type
                            if (slots[i][5] == 2) {
                                drawFrame(34, slots[i][8] + 18, slots[i][2], slots[i][3]);
                            } else {
                                drawFrame(34, slots[i][8], slots[i][2], slots[i][3]);
                            }

                            if (slots[i][5] == 1) {
                                if (slots[i][8] == 0) {
                                    drawOverlay(34, 2, sheet, slots[i][2], sY);
                                } else {
                                    drawOverlay(34, 3, sheet, slots[i][2], sY);
                                }
                            }
                        }

                        canvas.setClip(0, 0, 240, 320);
                        // Masks the parts of the play area outside the view window, then draws a
                        // frame 15 pixels wide around it.
                        if (clipY > canvasMinY) {
                            fillBox(canvas, 30, canvasMinY, 180, clipY - canvasMinY, 0x8289F9);
                        }
                        if (clipX > 30) {
                            fillBox(canvas, 30, clipY, clipX - 30, clipH, 0x8289F9);
                        }
                        if (clipX + clipW < 210) {
                            fillBox(canvas, clipX + clipW, clipY, 210 - (clipX + clipW), clipH, 0x8289F9);
                        }
                        if (clipY + clipH < canvasMaxY) {
                            fillBox(canvas, 30, clipY + clipH, 180, canvasMaxY - (clipY + clipH), 0x8289F9);
                        }
                        fillBox(canvas, 15, canvasMinY - 15, 210, 15, 0x8289F9);
                        fillBox(canvas, 15, canvasMaxY, 210, 15, 0x8289F9);
                        fillBox(canvas, 15, canvasMinY, 15, canvasMaxY - canvasMinY, 0x8289F9);
                        fillBox(canvas, 210, canvasMinY, 15, canvasMaxY - canvasMinY, 0x8289F9);
                        canvas.setColor(0);

                        canvas.drawLine(15, canvasMinY - 15, 225, canvasMinY - 15);
                        canvas.drawLine(15, canvasMaxY + 15, 225, canvasMaxY + 15);
                        canvas.drawLine(15, canvasMinY - 15, 15, canvasMaxY + 15);
                        canvas.drawLine(225, canvasMinY - 15, 225, canvasMaxY + 15);
                    }

                    if (result == -1) {
                        drawSpriteFrame(47, 28, 0L, slots[activeIndex][2], slots[activeIndex][3]);
                    }
                    sprites[34].setFrame(0);

                    // frameTimer counts up only until the last frame of sprite 34's animation,
                    // then stops.
                    if (phase != 0 && frameTimer < sprites[34].frameCount(1) - 1) {
                        frameTimer++;
                    }
                    break;
            }
        }

        GameScreens.drawTimeWarning(-1, -1);
    }
//</editor-fold>


    /**
     * GameLogic [method] resetLevel.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    public static void resetLevel() {
        isActive = true;

        startTime = 0L;

        shapeX = 120;
        shapeY = 147;
        // Both velocity components get a random sign, with magnitude set by the level.
        shapeDx = (Rng.nextInt(0, 1) == 0 ? 1 : -1) * levelParams[level][4];
        shapeDy = (Rng.nextInt(0, 1) == 0 ? 1 : -1) * levelParams[level][4];

        // Shape A
        radius = 60;
        spinSpeed = levelParams[level][2];
        polyA = new int[countA = (byte) Rng.nextInt(3, 8)][2];
        spinStep = levelParams[level][3];
        rotation = 0;
        spinStep = levelParams[level][3];
        goalStep = levelParams[level][1];
        goalValue = levelParams[level][0];

        // Shape B
        shapeAngle = 0;
        targetX = shapeX;
        targetY = shapeY;
        targetRadius = (byte) Rng.nextInt(10, 60);
        shapeStroke = 2;
        // Shape B is forced to have the same corner count as shape A.
        polyB = new int[countB = countA][2];
        targetStroke = 2;
        // Outer limit falls 5..10 past radius; inner limit lies between 10 and radius - 10.
        outerLimit = Rng.nextInt(radius + 5, radius + 10);
        innerLimit = Rng.nextInt(10, radius - 10);
        tilt = Rng.nextInt(0, 1) == 0 ? 0 : 45; // Upright or tilted by 45 degrees
        flip = Rng.nextInt(0, 1) == 0;

        // Shapes are built first and then transformed; the transforms use shapeAngle with
        // unitScale.
        buildSecondShape(countB, targetRadius, tilt);

        buildFirstShape(countA, radius, tilt);

        transformSecondShape(shapeAngle, unitScale);

        transformFirstShape(shapeAngle, unitScale);
    }
//</editor-fold>


    /**
     * GameLogic [method] drawFirstShape.
     */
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


    /**
     * GameLogic [method] drawSecondShape.
     */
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


    /**
     * GameLogic [method] transformFirstShape.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    static void transformFirstShape(int degree, int scale) {
        setRotation(degree, scale);

        for (int i = 0; i < polyA.length; i++) {
            rotatePoint(polyA[i]);
        }
    }
//</editor-fold>


    /**
     * GameLogic [method] transformSecondShape.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    static void transformSecondShape(int degree, int scale) {
        setRotation(degree, scale);

        for (int i = 0; i < polyB.length; i++) {
            rotatePoint(polyB[i]);
        }
    }
//</editor-fold>


    /**
     * GameLogic [method] normalizeFixed.
     */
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


    /**
     * GameLogic [method] angleToRatio.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    public static int angleToRatio(int degree) {
        // Degrees in 16.16 to radians in 16.16: degree * PI / 180. Example: toFixed(45) gives
        // about 51471 (PI/4).
        return fixedDiv(fixedMul(degree, 205887), GameState.toFixed(180)); // PI in 16.16 fixed point radians
    }
//</editor-fold>


    /**
     * GameLogic [method] buildFirstShape.
     */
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
            int angle;
            setRotation(angle = angleToRatio(GameState.toFixed(tilt)), unitScale);
            for (int i = 0; i < polyA.length; i++) {
                rotatePoint(polyA[i]);
            }
        }
    }
//</editor-fold>


    /**
     * GameLogic [method] buildSecondShape.
     */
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
            int angle;
            setRotation(angle = angleToRatio(GameState.toFixed(tilt)), unitScale);
            for (int i = 0; i < polyB.length; i++) {
                rotatePoint(polyB[i]);
            }
        }
    }
//</editor-fold>


    /**
     * GameLogic [method] fixedMul.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    public static int fixedMul(int a, int b) {
        long product;
        // 16.16 multiply. The product is taken in 64 bits so values up to 32767.x do not overflow
        // before the shift. Example: 2.0*3.0 is 131072*196608 >> 16 = 393216 (6.0).
        return (int) ((product = (long) a * b) >> 16);
    }
//</editor-fold>


    /**
     * GameLogic [method] fixedDiv.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    public static int fixedDiv(int a, int b) {
        long shifted;
        // 16.16 divide. The numerator is shifted by 32 and the quotient by 16, giving a net 16-bit
        // shift. Example: 6.0/2.0 gives 131072 (2.0). If b is zero, an ArithmeticException is
        // thrown.
        return (int) ((shifted = (long) a << 32) / b >> 16);
    }
//</editor-fold>


    /**
     * GameLogic [method] fixedSin.
     */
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


    /**
     * GameLogic [method] setRotation.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    private static void setRotation(int degree, int scale) {
        int iAngleSin;
        int iAngleCos;

        // Exact results for 0, PI/2, PI and 3PI/2, so axis-aligned turns carry no rounding error
        // from the polynomials.
        if (degree == 0) {
            iAngleCos = unitScale;
            iAngleSin = 0;
        } else if (degree == 102943) {
            iAngleCos = 0;
            iAngleSin = unitScale;
        } else if (degree == 205887) {
            iAngleCos = -unitScale;
            iAngleSin = 0;
        } else if (degree == 308829) {
            iAngleCos = 0;
            iAngleSin = -unitScale;
        } else {
            int degreeFixed = degree;
            int sign = 1;

            // Folds the angle into 0..PI/2 for the even cosine polynomial. The first branch also
            // catches angles up to PI, so the second branch only sees PI..3PI/2.
            if (degreeFixed > 102943 && degreeFixed <= 205887) { // since PI = 205887, PI_2 = 102943
                degreeFixed = 205887 - degreeFixed;
                sign = -1;
            } else if (degreeFixed > 102943 && degreeFixed <= 308830) {
                degreeFixed -= 205887;
                sign = -1;
            } else if (degreeFixed > 308830) { // since PI = 205887, PI_2 = 102943
                degreeFixed = 411774 - degreeFixed;
            }

            int degreeFixed2Pow = fixedMul(degreeFixed, degreeFixed);
            // Even polynomial 1 - r^2/2 + r^4/24 in 16.16: 32551 is near 0.5 and 2328 near 1/24.
            // The result is negated in the second and third quadrants.
            iAngleCos = (fixedMul(fixedMul(2328, degreeFixed2Pow) - 32551, degreeFixed2Pow) + 65536) * sign;
            iAngleSin = fixedSin(degree);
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


    /**
     * GameLogic [method] rotatePoint.
     */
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


    /**
     * GameLogic [method] drawThickLine.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    private static void drawThickLine(int x1, int y1, int x2, int y2, int stroke) {
        if (stroke == 1) {
            canvas.drawLine(x1, y1, x2, y2);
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
            int q2 = iRoot + 65536;
            int start = q2 >> 1;
            for (int k = 0; k < 8; k++) {
                start = (start + fixedDiv(iRoot, start)) >> 1;
            }
            iRoot = start;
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
            canvas.fillTriangle(x[0], y[0], x[1], y[1], x[2], y[2]);
            // Splits the quadrilateral into two triangles. Which corners share the second triangle
            // depends on whether the two middle corners lie on the same side.
            if ((x[1] <= x[0] && x[3] <= x[2]) || (x[0] <= x[1] && x[2] <= x[3])) {
                canvas.fillTriangle(x[1], y[1], x[2], y[2], x[3], y[3]);
            } else {
                canvas.fillTriangle(x[0], y[0], x[2], y[2], x[3], y[3]);
            }


            // Draw end points
            canvas.fillArc(x1 - (stroke / 2), y1 - (stroke / 2), stroke, stroke, 0, 360);
            canvas.fillArc(x2 - (stroke / 2), y2 - (stroke / 2), stroke, stroke, 0, 360);
        }
    }
//</editor-fold>


    /**
     * GameLogic [method] showTextById.
     */
    //<editor-fold defaultstate="collapsed" desc="method">
    public static void showTextById(int index, int type, int size, boolean asItem) {
        textId = index;
        showText(getString(index), asItem);
    }
//</editor-fold>


    /**
     * GameLogic [method] showText.
     */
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

            measureText(msg, 4112, 128);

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


}
