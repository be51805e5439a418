import javax.microedition.lcdui.Graphics;

/**
 * Renders every screen from the static state in Game; each switch case draws one value of
 * Game.screenState, and unknown values draw nothing.
 */
public final class ScreenRenderer extends Game {

    // Draws the screen that belongs to the current screen state.
    public static void drawScreen() {
        switch (Game.screenState) {
            case 0:
                {
                    int theme = Game.slot;
                    if (Game.viewMode == 4) {
                        drawBackground(theme);
                        Game.clearScreen();
                        Game.fillRect(Game.gfx, 78, 303, 84, 9, 16777215);
                        Game.strokeRect(Game.gfx, 78, 303, 84, 9, 16777215);
                        // The fill spans at most 80 px inside the 84 px outline, inset 2 px. For
                        // example, barValue 30 of barMax 60 gives 30 * 80 / 60 = 40 px. barMax
                        // must be nonzero, and integer division truncates.
                        int barWidth = Game.barValue * 80 / Game.barMax;
                        Game.fillRect(Game.gfx, 80, 305, barWidth, 5, Game.barColors[theme]);
                        break;
                    }
                    if (Game.viewMode == 2) {
                        drawBackground(theme);
                        Game.drawAnimated(29, 0, Game.frameCounter, 120, 138);
                        Game.drawText(Game.replaceTag(Game.text(1502), "[V]", new StringBuffer().append("").append(MiniGames.score()).toString()), 120, 63,
                                0x1010 | Game.slot, 0);
                        if (Game.flags[0]) {
                            // Game.textWidth still holds the width of the text drawn just above.
                            // The flag sprite therefore lands 1 px left of that centred text's
                            // left edge.
                            Game.drawSprite(52, Game.flagValue(), 120 - Game.textWidth / 2 - 1, 63);
                        }
                        Game.menuCursor = 31;
                        Hud.drawTitle(true, 0, 0);
                        Game.fillRect(Game.gfx, 78, 183, 84, 9, 16777215);
                        Game.strokeRect(Game.gfx, 78, 183, 84, 9, 16777215);
                        // The same 80 px bar as the loading view, only drawn higher. 84x9 outline,
                        // 80x5 fill.
                        int barWidth = Game.barValue * 80 / Game.barMax;
                        Game.fillRect(Game.gfx, 80, 185, barWidth, 5, Game.barColors[theme]);
                        break;
                    }
                    Game.fillScreen(16777215);
                    Game.drawAnimated(1, 1, (long) Game.elapsed(), 0, 0);
                    Game.fillRect(Game.gfx, 78, 283, 84, 9, 16777215);
                    Game.strokeRect(Game.gfx, 78, 283, 84, 9, 16777215);
                    // Default loading view, with the bar 20 px higher than in view mode 4.
                    int barWidth = Game.barValue * 80 / Game.barMax;
                    Game.fillRect(Game.gfx, 80, 285, barWidth, 5, Game.barColors[theme]);
                    return;
                }
            case 1:
                Game.fillScreen(16777215);
                Game.drawAnimated(1, 1, (long) Game.elapsed(), 0, 0);
                return;
            case 2:
                {
                    drawBackground(0);
                    Hud.drawTitle(true, 0, 0);
                    setMenu(Game.mainMenuItems, Game.mainMenuState);
                    Game.menuActive = Game.mainMenuFocused;
                    drawMenu();
                    if (Game.mainMenuFocused) {
                        Game.changeState(-1, 43);
                    }
                    // Screen-size defaults are applied once only. The flag stops them overwriting
                    // a value the player later changes in the side menu or settings.
                    if (!Game.menuDefaultsApplied) {
                        Game.menuDefaultsApplied = true;
                        if (Device.hasLargeScreen()) {
                            Tables.sideMenuDefault = 5;
                            Game.sideMenuState[2] = 5;
                            Tables.settingsDefault = 23;
                            Game.settingsValues[9] = 23;
                        } else if (Device.hasMediumScreen()) {
                            Tables.sideMenuDefault = 4;
                            Game.sideMenuState[2] = 4;
                            Tables.settingsDefault = 23;
                            Game.settingsValues[9] = 23;
                        }
                    }
                    setMenu(Game.sideMenuItems, Game.sideMenuState);
                    Game.menuActive = !Game.mainMenuFocused;
                    drawMenu();
                    if (!Game.mainMenuFocused) {
                        Game.changeState(-1, 43);
                    }
                    Hud.drawHeader(true, 35, 0);
                    Game.drawSprite(21, 0, 120, 23);
                    Game.drawSprite(55, 22, 147 + Game.xOffset, 112);
                    int score = MiniGames.score();
                    if (Game.isTimeout()) {
                        Game.drawText("?", 147 + Game.xOffset, 112, 4112, 0);
                    } else {
                        // The sprite frame grows one step per 10 points and is capped at 10 steps,
                        // so frames 23 to 33 are used. Score 47 gives frame 23 + 4 = 27.
                        Game.drawSprite(55, 23 + Math.min(score / 10, 10), 147 + Game.xOffset, 112);
                        Game.drawText(Game.replaceTag(Game.text(1502), "[V]", new StringBuffer().append("").append(score).toString()), 147 + Game.xOffset, 112,
                                4112, 0);
                    }
                    Game.changeState(-1, 43);
                    return;
                }
            case 3:
                Game.sprites[10].draw(Game.gfx, 0, 120, 160, 0);
                Game.drawSprite(21, 1, 120, 160);
                // Blink pattern used throughout: the text shows on 5 of every 8 frames (counter
                // values 0 to 4 mod 8).
                if (Game.frameCounter % 8L < 5L) {
                    Game.drawText(Game.text(406), 120, 290, 4112, 0);
                }
                return;
            case 4:
                drawBackground(Game.worldIndex);
                setMenu(Game.worldMenuItems, Game.worldMenuState);
                drawMenu();
                Hud.drawHeader(true, 63 + Game.worldIndex, Game.worldIndex);
                Game.sprites[50].setFrame(Game.worldIndex);
                Game.drawSprite(50, 0, 200, 80);
                Game.drawSprite(49, 7 + Game.worldIndex, 200, 56);
                drawFrame();
                Game.changeState(-1, 408);
                return;
            case 5:
                drawBackground(0);
                drawMenu();
                Hud.drawHeader(true, 38, 0);
                drawFrame();
                Game.changeState(-1, 408);
                return;
            case 6:
                {
                    int world = Game.worldIndex;
                    boolean secondMode = Game.phase == 2;
                    boolean thirdMode = Game.phase == 3;
                    if (secondMode) {
                        world = 5;
                    }
                    if (thirdMode) {
                        world = 6;
                    }
                    drawBackground(world);
                    setMenu(Game.modeMenuItems, Game.modeMenuState);
                    drawMenu();
                    Hud.drawHeader(true, 73, world);
                    Game.drawText(Game.text(0 + Game.levelIdx), 237 - Game.xOffset, 40, 0x5020 | world, 0);
                    drawFrame();
                    Game.changeState(-1, 408);
                    return;
                }
            case 7:
                Hud.drawConfirm();
                return;
            case 8:
                Hud.drawOptions();
                return;
            case 9:
                drawStageScreen();
                return;
            case 10:
                {
                    Game.clearBoard();
                    Game.drawAnimated(6, Game.introAnim, (long) Game.elapsed(), 120, 110);
                    int textId = Game.levelIdx + 465;
                    boolean altText = Game.phase == 2 || Game.phase == 1 && Game.subPhase == 1;
                    if (altText) {
                        textId = Game.pickRound(5, Game.levelIdx) + 495;
                    }
                    // The text box grows with the wrapped height of the message at 228 px wide,
                    // plus 20 px padding. Two-pixel borders, black outside and white inside, are
                    // drawn at its top and bottom edges.
                    int boxHeight = Game.measureText(Game.text(textId), 4112, 228) + 20;
                    Draw.setColor(Game.gfx, Tables.palette[Game.slot]);
                    Draw.fillRect(Game.gfx, 0, 180, 240, boxHeight);
                    Draw.setColor(Game.gfx, 0);
                    Draw.drawLine(Game.gfx, 0, 178, 240, 178);
                    Draw.drawLine(Game.gfx, 0, boxHeight + 181, 240, boxHeight + 181);
                    Draw.setColor(Game.gfx, 16777215);
                    Draw.drawLine(Game.gfx, 0, 179, 240, 179);
                    Draw.drawLine(Game.gfx, 0, boxHeight + 180, 240, boxHeight + 180);
                    // The "|" plus slot prefix is passed through with the text to the wrapped-text
                    // drawer.
                    Game.drawWrappedText(new StringBuffer().append("|").append(Game.slot).append(Game.text(textId)).toString(), 120, 190, 4112, 228);
                    return;
                }
            case 11:
                {
                    Game.clearBoard();
                    Hud.drawTutorial();
                    return;
                }
            case 12:
                Game.tickAnim();
                Game.sprites[5].setFrame(Game.slot);
                if (Game.phase == 1 && !Game.isTimeout()) {
                    drawPlayfield();
                    if (Game.elapsed() < 50) {
                        Game.drawAnimated(5, 1, (long) Game.elapsed(), 120, 160);
                        // startTime keeps being reset while the intro animation runs. The 3800 ms
                        // checks below therefore count from the first frame at or past tick 50,
                        // not from screen entry.
                        Game.startTime = System.currentTimeMillis();
                        break;
                    }
                    if (Game.elapsed() >= 50) {
                        Game.drawAnimated(5, 1, 55L, 120, 160);
                        // The clip limits the sprite to a 4 px strip at y 100 to 103. The full
                        // 240x320 clip is restored right after, so later draws are not cut off.
                        Game.gfx.setClip(0, 100, 240, 4);
                        Game.sprites[7].draw(Game.gfx, 0, 120, 100, 0);
                        Game.gfx.setClip(0, 0, 240, 320);
                        Game.drawPanelText(false, 75, Game.slot);
                        // The score sprite appears 3800 ms after the intro ends. soundPlayed is
                        // raised at that moment, and the block below reacts to it once.
                        if (System.currentTimeMillis() - Game.startTime >= 3800L) {
                            if (!Game.soundPlayed) {
                                Game.soundPlayed = true;
                            }
                            Game.sprites[54].draw(Game.gfx, Game.scoreDigits, 98, 215, 0);
                        }
                        // soundDone makes this block run a single time per result: music change,
                        // bonusTimer set to 3 and bonusFlag raised.
                        if (Game.soundPlayed && !Game.soundDone) {
                            Game.soundDone = true;
                            if (Game.scoreDigits > 1 && Game.scoreDigits > 3) {
                                Game.changeMusic(31);
                            }
                            Game.bonusTimer = 3L;
                            Game.bonusFlag = true;
                        }
                        if (Game.frameCounter % 8L < 5L && System.currentTimeMillis() - Game.startTime >= 3800L) {
                            Game.drawText(Game.text(406), 120, 300, 0x1010 | Game.slot, 0);
                            break;
                        }
                    }
                } else {
                    drawPlayfield();
                    Game.drawAnimated(5, 0, (long) Game.elapsed(), 120, 160);
                }
                return;
            case 13:
                drawPlayfield();
                setMenu(Game.pauseMenuItems, Game.pauseMenuState);
                drawMenu();
                return;
            case 14:
                {
                    drawPlayfield();
                    Game.gfx.setClip(0, 0, 240, 320);
                    // The offset scrolls the repeating 32 px background tile with scrollY.
                    // Starting one tile above the screen (offset - 32) leaves no gap at the top.
                    // The do-while always draws at least one tile and stops once a tile starts at
                    // or below y 320.
                    int tileOffset = Fixed.toInt(33570816 - Game.scrollY) % 32;
                    int tileY = tileOffset - 32;
                    do {
                        Game.sprites[24].draw(Game.gfx, 2, 120, tileY, 0);
                        tileY += 32;
                    } while (tileY < 320);
                    int startY;
                    // Marker rows are drawn only while their screen y is above 346, which is past
                    // the 320 px screen bottom. This lets a sprite whose anchor is just off screen
                    // still show its upper part.
                    if ((startY = Hud.toScreenY(33570816)) < 346) {
                        Game.sprites[24].draw(Game.gfx, 0, 120, startY, 0);
                    }
                    int finishLineY;
                    if ((finishLineY = Hud.toScreenY(Game.finishY) + 46) < 346 && Game.gameStep == 5) {
                        Game.sprites[24].draw(Game.gfx, 1, 120, finishLineY, 0);
                    }
                    if (Game.inGame) {
                        Game.player.draw();
                        if (Game.gameType == 11) {
                            int[] behind = new int[5];
                            int[] ahead = new int[5];
                            int remaining = 3;
                            for (int index = 0; index < Game.mainActor.items.size(); index++) {
                                Racer racer;
                                // Lane is the racer's column in 32 px steps from x 56; x 120 gives
                                // lane 2. behind and ahead hold five entries, so x must map to
                                // lanes 0 to 4.
                                int lane = ((racer = (Racer) Game.mainActor.items.elementAt(index)).x - 56) / 32;
                                if (racer.y < Game.player.y) {
                                    // Racers behind the player are stacked 50 px, 82 px, 114 px...
                                    // behind, 32 px apart per lane. The counter for each lane
                                    // keeps two racers in a lane from sharing a spot.
                                    racer.y = Game.player.y - Fixed.fromInt(50 + (behind[lane] << 5));
                                    behind[lane]++;
                                } else {
                                    // Racers ahead are spaced 40, 80, 120 px... in front of the
                                    // player in each lane.
                                    racer.y = Game.player.y + Fixed.fromInt(40 + ahead[lane] * 40);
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
                        if (Game.gameStep != 0 && Game.gameType != 7) {
                            Game.mainActor.draw();
                        } else {
                            for (int row = 0; row <= 3; row++) {
                                for (int column = -2; column <= 2; column++) {
                                    if (row != 0 || column != 0) {
                                        Game.drawAnimated(23, 3, (long) Game.elapsed(), 120 + (column << 5), Hud.toScreenY(33570816) + row * 40);
                                    }
                                }
                            }
                        }
                        Game.gfx.setClip(0, 0, 240, 320);
                    }
                    if (Game.activePlayer == -1) {
                        Game.drawText(new StringBuffer().append("|9").append(Game.text(1416)).append(Hud.currentLap() + 1).toString(), 120, 90,
                                4112, 0);
                    }
                    // When the player stops or passes the finish y, the soft keys are pointed at
                    // screens 265 and 268.
                    if (Game.player.speed == 0 || Game.player.y <= Game.finishY) {
                        Game.nextScreen = 265;
                        Game.backScreen = 268;
                    }
                    Hud.drawCursor(-1, -1);
                    Hud.drawSoftkeys();
                    return;
                }
            case 15:
                Hud.drawRaceResult();
                return;
            case 16:
                drawPlayfield();
                Hud.drawCursor(-1, -1);
                Hud.drawSoftkeys();
                if (Game.inGame) {
                    Game.mainActor.draw();
                    if (Game.gameStep == 2) {
                        Hud.drawCaption(Game.text(514), 60, false);
                    }
                }
                if (Game.gameStep < 0) {
                    Hud.drawInstructions(Game.text(512), Game.text(513), 0, 60, 46, 0 + Game.keyCodeType, false, 25, 13, 10, true);
                    Game.nextScreen = 200;
                    Game.backScreen = 240;
                    if (Game.activePlayer == -1) {
                        Game.drawText(new StringBuffer().append(Game.text(524)).append(Game.scoreText).toString(), 120, 280, 4112, 0);
                    }
                }
                return;
            case 17:
                Hud.drawRanking();
                return;
            case 18:
                drawPlayfield();
                Hud.drawSoftkeys();
                Hud.drawCursor(-1, -1);
                if (Game.gameType == 11) {
                    Game.demoTimer = 50;
                }
                if (Game.mainActor != null) {
                    Game.mainActor.draw();
                }
                if ((Game.phase == 2 || Game.phase == 1 && Game.subPhase == 1) && Game.rivalActor != null && Game.inGame) {
                    Game.rivalActor.draw();
                }
                if (Game.gameType == 11 && Game.activePlayer == -1) {
                    Game.drawText(new StringBuffer().append(Game.text(505)).append(" ").append(Game.scoreText).toString(), 120, 250, 4112, 0);
                }
                if (Game.inGame && Game.gameType != 11) {
                    Game.inputText = "";
                    Game.sprites[30].setFrame(0);
                    Hud.drawInstructions(Game.text(516), Game.text(517), Game.slot, 232, 30, 0, true, 24, 13, 11, false);
                    Game.inputEnabled = false;
                    Game.backScreen = 267;
                    Hud.drawConfirm();
                }
                return;
            case 19:
                Hud.drawSummary();
                return;
            case 20:
                MiniGames.drawMatchGame();
                return;
            case 21:
                drawPlayfield();
                Hud.drawCursor(-1, -1);
                Hud.drawSoftkeys();
                if (Game.inGame) {
                    Game.rivalActor.draw();
                    switch (Game.gameStep) {
                        case 2:
                            Game.mainActor.draw();
                            Hud.drawCaption(Game.text(509), 60, false);
                            return;
                        case 3:
                            {
                                Hud.drawInstructions(Game.text(519), Game.text(520), 0, 60, 48, 12 + (Game.difficulty << 1), false, 10, 5, 10, true);
                                return;
                            }
                        case 4:
                            {
                                Hud.drawInstructions(Game.text(519), Game.text(520), 0, 60, 48, 12 + (Game.difficulty << 1), false, 10, 5, 10, true);
                                Hud.drawTutorial();
                                break;
                            }
                        default:
                            break;
                    }
                }
                return;
            case 22:
                drawPlayfield();
                if (Game.activePlayer == -1) {
                    Game.mainActor.setAction(Game.targets[Game.targetIndex]);
                }
                Hud.drawCursor(-1, -1);
                Hud.drawSoftkeys();
                if (Game.inGame) {
                    Game.mainActor.draw();
                    // Maps timer value 0..300 to an x offset of 0..170 px; 150 gives 120 + 85 =
                    // 205. The long arithmetic keeps the product from overflowing int.
                    int labelX = 120 + (int) (Game.timerValue(1) * 170L / 300L);
                    Hud.drawCaption("", 50, false);
                    if (Game.gameStep == 0 || Game.gameStep == 2) {
                        Game.drawText(Game.text(521), labelX, 59, 4112, 0);
                    }
                    if (Game.gameStep == 1 || Game.gameStep == 3) {
                        Game.drawText(Game.text(522), labelX, 59, 4112, 0);
                    }
                }
                return;
            case 23:
                MiniGames.drawMemoryGame();
                return;
            case 24:
                drawResultScreen();
                return;
            case 25:
                {
                    drawBackground(Game.slot);
                    Hud.drawHeader(false, 74, Game.slot);
                    Game.drawPanelText(false, 0, Game.slot);
                    System.currentTimeMillis();
                    int resultAnim = Game.resultAnim;
                    if (System.currentTimeMillis() - Game.startTime >= 3800L) {
                        // Same capping as above: bonusTimer advances each frame once 3800 ms have
                        // passed, but the drawn frame never exceeds the last frame of the result
                        // animation.
                        Game.drawAnimated(51, resultAnim, Math.min(Game.bonusTimer, Game.sprites[51].frameCount(Game.resultAnim) - 1), 240 + Game.shakeX, 320 + Game.shakeY);
                        Game.bonusTimer += 1L;
                    } else {
                        Game.drawAnimated(51, resultAnim, 0L, 240 + Game.shakeX, 320 + Game.shakeY);
                    }
                    if (System.currentTimeMillis() - Game.startTime >= 4200L) {
                        refresh(0);
                        if (Game.bonusTimer % 8L < 5L) {
                            System.out.println("show522222222222222");
                            Game.drawText(Game.text(406), 120, 305, 4112 + Game.slot, 0);
                        }
                    }
                    if (System.currentTimeMillis() - Game.startTime >= 3800L) {
                        if (!Game.soundPlayed) {
                            Game.soundPlayed = true;
                        }
                        Game.sprites[54].draw(Game.gfx, Game.scoreDigits, 98, 140, 0);
                    }
                    if (Game.soundPlayed && !Game.soundDone) {
                        Game.soundDone = true;
                        if (Game.scoreDigits > 1 && Game.scoreDigits > 3) {
                            Game.changeMusic(31);
                        }
                        Game.bonusTimer = 3L;
                        Game.bonusFlag = true;
                    }
                    return;
                }
            case 26:
                drawBackdrop(Game.gfx, 0, 0, 5);
                if (Game.inGame) {
                    boolean highlight = (Game.gameStep == 3 || Game.activePlayer == 1) && Game.pieceX == 120;
                    int pictureX = Game.pictureX;
                    MiniGames.drawPicture(Game.pictures[0], pictureX, 118, 96, true, highlight, false);
                    Draw.setColor(Game.gfx, 16777215);
                    Draw.fillRect(Game.gfx, pictureX - 48, 70, 96, 96);
                    Draw.setColor(Game.gfx, 0);
                    Draw.drawRect(Game.gfx, pictureX - 48, 70, 95, 95);
                    Hud.drawCaption(Game.text(530), 218, false);
                    int rowY = Game.carouselY;
                    int start = Game.carouselStart;
                    int count = Game.pictures.length;
                    // Shift binds after subtraction, so this is (240 - count * 55) / 2, which
                    // centres count slots 55 px wide. With 4 pictures, firstX = (240 - 220) >> 1 =
                    // 10, and the first thumbnail centre is 37.
                    int firstX = 240 - count * 55 >> 1;
                    for (int index = 0; index < count; index++) {
                        // Adding start and wrapping mod count rotates the row, so pictures cycle
                        // through the slots as carouselStart changes.
                        int thumbX = firstX + 27 + (index + start) % count * 55;
                        Draw.setColor(Game.gfx, 16777215);
                        Draw.fillRect(Game.gfx, thumbX - 24, rowY - 24, 49, 49);
                        MiniGames.drawPicture(Game.pictures[index], thumbX, rowY, 48, false, false, true);
                        Draw.setColor(Game.gfx, 0);
                        Draw.drawRect(Game.gfx, thumbX - 24, rowY - 24, 49, 49);
                    }
                    Game.carouselDemo = Game.gameType == 11 || Game.gameStep == 3;
                    Hud.drawCarousel(46, Game.carouselStart, Game.carouselIndex, 55, Game.carouselY, 47, 14);
                    Game.carouselDemo = false;
                    if (Game.gameStep == 2 || Game.gameType == 11) {
                        int pieceX = Game.pieceX;
                        if (Game.gameType == 11) {
                            pieceX = 120;
                        }
                        // Adding pictures.length before the modulo keeps the index non-negative
                        // when carouselIndex is less than carouselStart.
                        MiniGames.drawPicture(Game.pictures[(Game.carouselIndex - Game.carouselStart + Game.pictures.length) % Game.pictures.length], pieceX, 118, 96, false, false, false);
                    }
                    if (Game.gameStep == 3) {
                        MiniGames.drawPicture(Game.pictures[0], Game.pieceX, 118, 96, false, false, false);
                    }
                }
                Hud.drawSoftkeys();
                Hud.drawCursor(-1, -1);
                return;
            case 27:
                MiniGames.drawPuzzleGame();
                return;
            case 28:
                drawPlayfield();
                if (Game.inGame) {
                    // Each stacked item is 26 px tall. The two stacks are pushed apart by half the
                    // total height around the centre at y 125.
                    int stackHeight = Game.stackCount * 26;
                    MiniGames.drawStack(120, 105 - stackHeight / 2, false, 0);
                    MiniGames.drawStack(120, 145 + stackHeight / 2, true, Game.stackTop);
                    Game.drawAnimated(47, 1, (long) Game.elapsed(), 120, 125);
                    Hud.drawCaption(Game.text(532), 230, false);
                    Hud.drawSelector(18, true, 0, Game.carouselIndex, 40, Game.carouselY, -13, -13, 47, 17);
                }
                Hud.drawSoftkeys();
                Hud.drawCursor(-1, -1);
                return;
            case 29:
                MiniGames.drawSortGame();
                return;
            case 30:
                MiniGames.drawCountGame();
                return;
            case 31:
                return;
            case 32:
                drawPlayfield();
                if (Game.inGame) {
                    Game.sprites[47].draw(Game.gfx, 0, 120, 75, 0);
                    Game.sprites[47].draw(Game.gfx, 1, 220, 170, 0);
                    Game.sprites[47].draw(Game.gfx, 2, 120, 270, 0);
                    Game.sprites[47].draw(Game.gfx, 3, 20, 170, 0);
                    Graphics graphics = Game.gfx;
                    int boardWidth = Game.gridCols * Game.cellSize;
                    int boardHeight = Game.gridRows * Game.cellSize;
                    // Board centred horizontally and 12 px below the vertical centre. The same
                    // formulas are repeated below for the moving piece, so both must change
                    // together.
                    int boardLeft = 240 - boardWidth >> 1;
                    int boardTop = (320 - boardHeight >> 1) + 12;
                    // The frame extends one tenth of a cell beyond the board on each side, so
                    // width and height grow by a fifth of a cell.
                    Game.fillRect(Game.gfx, boardLeft - Game.cellSize / 10, boardTop - Game.cellSize / 10, boardWidth + Game.cellSize / 5, boardHeight + Game.cellSize / 5, 4613040);
                    for (int row = 0; row < Game.gridRows; row++) {
                        for (int column = 0; column < Game.gridCols; column++) {
                            Cell cell = Game.cells[column][row];
                            int cellX = boardLeft + column * Game.cellSize;
                            int cellY = boardTop + row * Game.cellSize;
                            int x1 = 0;
                            int y1 = 0;
                            int x2 = 0;
                            int y2 = 0;
                            for (int side = 0; side < 4; side++) {
                                if (cell.walls[side] != 0) {
                                    int thickness;
                                    // Wall half-thickness is a tenth of a cell but never less than
                                    // 1 px. cellSize 20 gives thickness 4 and half 2. cellSize 8
                                    // gives thickness 1, so half is forced to 1.
                                    int half = (thickness = Game.cellSize / 5) / 2 < 1 ? 1 : thickness / 2;
                                    // Side 0 is the left edge, 1 the top, 2 the right and 3 the
                                    // bottom. Each wall rectangle straddles its edge by half on
                                    // both sides, and walls shared by two cells overlap.
                                    switch (side) {
                                        case 0:
                                            x1 = cellX - half;
                                            y1 = cellY - half;
                                            x2 = cellX + half;
                                            y2 = cellY + Game.cellSize + half;
                                            break;
                                        case 1:
                                            x1 = cellX - half;
                                            y1 = cellY - half;
                                            x2 = cellX + Game.cellSize + half;
                                            y2 = cellY + half;
                                            break;
                                        case 2:
                                            x1 = cellX + Game.cellSize - half;
                                            y1 = cellY - half;
                                            x2 = cellX + Game.cellSize + half;
                                            y2 = cellY + Game.cellSize + half;
                                            break;
                                        case 3:
                                            x1 = cellX - half;
                                            y1 = cellY + Game.cellSize - half;
                                            x2 = cellX + Game.cellSize + half;
                                            y2 = cellY + Game.cellSize + half;
                                            break;
                                        default:
                                            break;
                                    }
                                    int color = 7142652;
                                    // Only the walls matching the cell's entry or exit side are
                                    // recoloured, and only for cells on the path.
                                    if (cell.onPath && (side == cell.entry || side == cell.exit)) {
                                        color = 16579584;
                                    }
                                    graphics.setColor(color);
                                    graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
                                }
                            }
                        }
                    }
                    Game.drawAnimated(11, 11, (long) Game.elapsed(), boardLeft + Game.startCol * Game.cellSize + Game.cellSize / 2, boardTop + Game.startRow * Game.cellSize + Game.cellSize / 2);
                    for (int marker = 0; marker < Game.markerCount; marker++) {
                        Game.drawAnimated(11, 11, (long) Game.elapsed(), boardLeft + Game.markerCols[marker] * Game.cellSize + Game.cellSize / 2, boardTop + Game.markerRows[marker] * Game.cellSize + Game.cellSize / 2);
                    }
                    Game.drawText(new StringBuffer().append(Game.text(1429)).append(" ").append(Game.moves).toString(), 120, 285, 4114, 0);
                    Hud.drawCaption(Game.text(535), 30, false);
                    Game.drawBoardTiles();
                    int gridWidth = Game.gridCols * Game.cellSize;
                    int gridHeight = Game.gridRows * Game.cellSize;
                    int gridLeft = 240 - gridWidth >> 1;
                    int gridTop = (320 - gridHeight >> 1) + 12;
                    int targetX = Game.targetCol * Game.cellSize;
                    int targetY = Game.targetRow * Game.cellSize;
                    int fromX = Game.fromCol * Game.cellSize;
                    int fromY = Game.fromRow * Game.cellSize;
                    // moveStep runs in halves: 0 draws the piece at the source cell, 1 halfway and
                    // 2 at the target. From column 0 to column 2 with cellSize 20, step 1 gives x
                    // 20.
                    int moveX = fromX + (targetX - fromX) * Game.moveStep / 2;
                    int moveY = fromY + (targetY - fromY) * Game.moveStep / 2;
                    int frame;
                    // The piece frame follows the larger grid dimension, starting at 0 for a
                    // 5-cell grid and capped at 11. An 8x6 grid uses frame 3.
                    if ((frame = 0 + Math.max(Game.gridCols, Game.gridRows) - 5) > 11) {
                        frame = 11;
                    }
                    Game.drawAnimated(11, frame, (long) Game.elapsed(), gridLeft + moveX + Game.cellSize / 2, gridTop + moveY + Game.cellSize / 2);
                    if (Game.moveGlow) {
                        int glowFrame;
                        // The glow frames mirror the piece frames 24 positions higher, capped at
                        // 33.
                        if ((glowFrame = 24 + Math.max(Game.gridCols, Game.gridRows) - 5) > 33) {
                            glowFrame = 33;
                        }
                        Game.drawAnimated(11, glowFrame, (long) Game.elapsed(), gridLeft + moveX + Game.cellSize / 2, gridTop + moveY + Game.cellSize / 2);
                    }
                    Game.drawText(new StringBuffer().append(" ").append(Game.moves).toString(), gridLeft + moveX + Game.cellSize / 2, gridTop + moveY - 18,
                            4114, 0);
                    Game.mainActor.draw();
                }
                Hud.drawSoftkeys();
                Hud.drawCursor(-1, -1);
                return;
            case 33:
                drawPlayfield();
                if (Game.inGame) {
                    Hud.drawCaption(Game.text(536), 207, false);
                    int[] sequence = Game.sequences[Game.sequenceIndex];
                    for (int index = 0; index < sequence.length; index++) {
                        if (index % 2 == 0) {
                            MiniGames.drawCard(Tables.columnX[index], 100, Game.cardFrames[sequence[index]], Game.selectedCard == sequence[index] && Game.gameType != 11);
                        } else {
                            Game.drawSprite(12, 12 + sequence[index], Tables.columnX[index], 100);
                        }
                    }
                    int rowY = Game.carouselY;
                    int start = Game.carouselStart;
                    // The three choice cards rotate through slots 55 px apart starting at x 64, by
                    // carouselStart mod 3.
                    for (int choice = 0; choice < 3; choice++) {
                        MiniGames.drawCard(64 + (choice + start) % 3 * 55, rowY, Game.choices[choice], false);
                    }
                    Game.carouselDemo = Game.gameType == 11;
                    Hud.drawCarousel(46, Game.carouselStart, Game.carouselIndex, 55, Game.carouselY, 12, 0);
                    Game.carouselDemo = false;
                }
                Hud.drawSoftkeys();
                Hud.drawCursor(-1, -1);
                return;
            case 34:
                MiniGames.drawBalanceGame();
                return;
            case 35:
                MiniGames.drawPathGame();
                return;
            case 36:
                drawPlayfield();
                if (Game.inGame) {
                    boolean shown;
                    // drawComparison returns whether the comparison is shown. The label shows "="
                    // with the total, or "<" / ">" with the guess when compare is -1 or non-zero.
                    if (shown = Puzzles.drawComparison(false)) {
                        String label = new StringBuffer().append("=").append(Game.total).toString();
                        if (Game.compare != 0) {
                            label = new StringBuffer().append(Game.compare == -1 ? "<" : ">").append(Game.guess).toString();
                        }
                        Game.drawText(label, 120 + Game.labelOffset, 170, 20499, 0);
                    }
                    if (Game.gameStep == 2 && Game.activePlayer == -1) {
                        Puzzles.drawComparison(true);
                    }
                    Hud.drawCaption(Game.text(539), 50, false);
                    Hud.drawSelector(13, true, Game.carouselStart, Game.carouselIndex, 50, Game.carouselY, 0, Game.raised ? -10 : 0, 47, 6);
                }
                Hud.drawSoftkeys();
                Hud.drawCursor(-1, -1);
                if (Game.hintCount > 0 && Game.gameStep == 1) {
                    Game.changeState(-1, 6);
                }
                return;
            case 37:
                drawPlayfield();
                Hud.drawCursor(-1, -1);
                Hud.drawSoftkeys();
                if (Game.inGame) {
                    Hud.drawCaption(Game.text(540), 60, false);
                    Draw.setColor(Game.gfx, 0);
                    drawOutlineShape(Game.shapeX, Game.shapeY + 30, Game.shapeSize);
                    Game.gfx.setColor(5727989);
                    drawFilledShape(Game.targetShapeX, Game.targetShapeY + 30, Game.targetShapeSize);
                }
                return;
            case 38:
                drawPlayfield();
                if (Game.inGame) {
                    Game.prepareScale();
                    Hud.drawCaption(Game.text(541), 216, false);
                    Game.carouselDemo = Game.gameType == 11;
                    Hud.drawSelector(14, true, Game.carouselStart, Game.carouselIndex, Game.scaleSpacing, Game.carouselY, 0, 0, 14, 7);
                    Game.carouselDemo = false;
                    Game.drawSprite(14, 20 + Game.scaleTilt, Game.scaleX, 50 + Game.scaleY);
                }
                Hud.drawSoftkeys();
                Hud.drawCursor(-1, -1);
                return;
            case 39:
                Puzzles.drawWeighGame();
                return;
            case 40:
                {
                    int theme = Game.slot;
                    if (!Game.overlayMode) {
                        theme = 0;
                        drawBackground(0);
                    } else {
                        drawPlayfield();
                    }
                    Game.drawWrappedText(Game.text(Game.messageId), 120, 75, 0x5010 | theme, 240);
                    Game.drawCounter(120, 200, theme);
                    return;
                }
            case 41:
                drawBackground(0);
                setMenu(Game.helpMenuItems, Game.helpMenuState);
                drawMenu();
                if (Game.phase == 1) {
                    Hud.drawHeader(true, 37, 0);
                } else {
                    Hud.drawHeader(true, 72, 0);
                }
                Game.drawMenuFooter();
                drawFrame();
                Game.changeState(-1, 408);
                return;
            case 42:
                drawBackground(5);
                setMenu(Game.bonusMenuItems, Game.bonusMenuState);
                drawMenu();
                Game.sprites[50].setFrame(5);
                Game.drawSprite(50, 0, 200, 80);
                Game.drawSprite(49, 12, 200, 56);
                Hud.drawHeader(true, 70, 5);
                drawFrame();
                Game.changeState(-1, 408);
                return;
            case 43:
                drawBackground(6);
                setMenu(Game.extraMenuItems, Game.extraMenuState);
                drawMenu();
                Game.sprites[50].setFrame(6);
                Game.drawSprite(50, 0, 200, 80);
                Game.drawSprite(49, 13, 200, 56);
                Hud.drawHeader(true, 71, 6);
                drawFrame();
                Game.changeState(-1, 408);
                return;
            case 44:
                Puzzles.drawShadowGame();
                return;
            case 45:
                drawBackground(Game.slot);
                Hud.drawHeader(true, 39, 0);
                if (Game.gameStep == 0) {
                    Game.sprites[25].setAlpha(143);
                    Game.sprites[28].setAlpha(143);
                    Game.sprites[28].draw(Game.gfx, 2, 120, 130, 0);
                    Game.drawText(Game.text(544), 120, 50, 4112, 0);
                    int targetScore = Game.targetScore;
                    if (Game.bonusTimer <= 40L && Game.bonusTimer > 20L) {
                        // Between bonusTimer 21 and 40, shownScore closes the fraction (t - 20) /
                        // 20 of its remaining gap to targetScore each frame. At t 40 the fraction
                        // is 1, so it lands exactly on the target.
                        Game.shownScore = (int) (Game.shownScore + (targetScore - Game.shownScore) * (Game.bonusTimer - 20L) / 20L);
                        if (Game.currentMusic != 32) {
                            Game.changeMusic(32);
                        }
                    }
                    Game.drawText(new StringBuffer().append("").append(Game.shownScore).toString(), 120, 85, 16401, 0);
                    // targetScore 70 uses frame 4. Other values use tens minus 2, so 30 gives
                    // frame 1 and 50 gives frame 3.
                    Game.sprites[26].setFrame(targetScore == 70 ? 4 : targetScore / 10 - 2);
                    Game.sprites[26].draw(Game.gfx, 0, 75, 120, 0);
                } else {
                    Game.sprites[25].setAlpha(143);
                    Game.sprites[28].setAlpha(143);
                    Game.sprites[28].draw(Game.gfx, 3, 120, 170, 0);
                    Game.sprites[25].setAlpha(255);
                    Game.sprites[28].setAlpha(255);
                    Game.sprites[28].draw(Game.gfx, 0, 120, 170, 0);
                    int targetScore = Game.targetScore;
                    if (Game.bonusTimer <= 40L && Game.bonusTimer > 20L) {
                        Game.shownScore = (int) (Game.shownScore + (targetScore - Game.shownScore) * (Game.bonusTimer - 20L) / 20L);
                        if (Game.currentMusic != 32) {
                            Game.changeMusic(32);
                        }
                    }
                    if (Game.shownScore <= 100) {
                        // The clip top rises 1 px per point from y 170, so the fill sprite below
                        // is revealed bottom-up as shownScore grows. Above 100 the clip is left
                        // unset and the full sprite shows.
                        Game.gfx.setClip(0, 170 - Game.shownScore * 100 / 100, 240, 320);
                    }
                    Game.sprites[28].draw(Game.gfx, 1, 120, 170, 0);
                    Game.gfx.setClip(0, 0, 240, 320);
                    Game.drawText(Game.text(545), 150, 70, 4112, 0);
                    Game.drawText(new StringBuffer().append(Game.shownScore).append("+").toString(), 150, 100, 16400, 0);
                    Game.sprites[25].draw(Game.gfx, 3 + Game.shownScore / 20, 215, 45, 0);
                }
                // The elapsed time is capped at the last frame, so the animation holds its final
                // pose instead of running past the end.
                Game.drawAnimated(51, Game.resultAnim, (long) Math.min(Game.elapsed(), Game.sprites[51].frameCount(Game.resultAnim) - 1), 240 + Game.shakeX, 320 + Game.shakeY);
                refresh(8);
                if (Game.frameCounter % 8L < 5L && Game.bonusTimer > 80L) {
                    Game.drawText(Game.text(406), 120, 305, 4112, 0);
                }
                // The alphas of sprites 25 and 28 are set to 0 on exit, so other screens that draw
                // these sprites do not inherit the values set here.
                Game.sprites[25].setAlpha(0);
                Game.sprites[28].setAlpha(0);
                return;
            case 46:
                drawBackground(0);
                setMenu(Game.recordMenuItems, Game.recordMenuState);
                drawMenu();
                Hud.drawHeader(true, 39, 0);
                drawFrame();
                Game.changeState(-1, 408);
                return;
            case 47:
                {
                    drawBackground(0);
                    Hud.drawHeader(true, 82, 0);
                    Puzzles.drawMedals();
                    Game.drawSprite(20, Game.frameTable[403], 120, 160);
                    Game.drawText(Game.text(83), 120, 200, 4112, 0);
                    Game.drawText(Game.text(237 + MiniGames.score() / 5), 120, 220, 4112, 0);
                    Game.changeState(-1, 408);
                    return;
                }
            case 48:
                Puzzles.drawStatistics();
                return;
            case 49:
                Puzzles.drawRecords();
                return;
            case 50:
                {
                    drawBackground(0);
                    setMenu(Game.shopMenuItems, Game.shopMenuState);
                    Hud.drawTitle(true, 0, 0);
                    drawMenu();
                    Hud.drawHeader(true, 32, 0);
                    Hud.drawTitle(true, 0, 0);
                    Game.changeState(-1, 408);
                    return;
                }
            case 51:
                drawPlayfield();
                setMenu(Game.optionsMenuItems, Game.optionsMenuState);
                Game.changeState(-1, 408);
                drawMenu();
                return;
            case 52:
                {
                    if (Game.tipMode == 0) {
                        drawBackground(0);
                        Hud.drawHeader(false, 41, 0);
                    } else {
                        drawPlayfield();
                    }
                    Game.highlightText = true;
                    if (Game.tipMode == 1) {
                        Game.drawText(Game.text(41), 120, 10, 4112 + Game.tipColor, 0);
                    }
                    Game.shadeRect(0, 22, 240, 281, -13859405);
                    Game.drawText(Game.text(63 + Game.tipCategory), 120, 60, 4112 + Game.tipColor, 0);
                    // Game.textWidth is set by each drawText. The wider of the two titles is kept
                    // so the side arrows clear both.
                    int titleWidth = Game.textWidth;
                    Game.drawText(Game.text(0 + Game.tipIndex), 120, 35, 20496 + Game.tipColor, 0);
                    if (Game.textWidth > titleWidth) {
                        titleWidth = Game.textWidth;
                    }
                    if (Game.tipMode == 0) {
                        Game.drawAnimated(56, 2, Game.frameCounter, 120 - titleWidth / 2 - 5, 43);
                        Game.drawAnimated(56, 3, Game.frameCounter, 120 + titleWidth / 2 + 5, 43);
                    }
                    if (Game.tipPage == 0) {
                        Game.drawText(Game.text(46), 10, 100, 4096 + Game.tipColor, 0);
                        Game.drawWrappedText(Game.text(334 + Game.tipIndex), 10, 120, 4096 + Game.tipColor, 210);
                    } else {
                        Game.drawText(Game.text(47), 10, 100, 4096 + Game.tipColor, 0);
                        Game.drawWrappedText(Game.text(369 + Game.tipIndex), 10, 120, 4096 + Game.tipColor, 210);
                        Game.highlightText = false;
                    }
                    Game.drawAnimated(56, 0, Game.frameCounter, 120, 85);
                    Game.drawAnimated(56, 1, Game.frameCounter, 120, 261);
                    if (Game.tipMode == 0) {
                        // The page counter assumes five tips per category, out of 35. Category 2,
                        // sub-index 3 shows "14/35".
                        Game.drawText(new StringBuffer().append(Game.tipCategory * 5 + Game.tipSubIndex + 1).append("/").append(35).toString(), 120, 5,
                                4112 + Game.tipColor, 0);
                    }
                    Game.highlightText = false;
                    Game.changeState(-1, 408);
                    return;
                }
            case 53:
                {
                    if (!Game.dialogOverGame) {
                        drawBackground(0);
                        Game.drawSprite(21, 0, 120, 23);
                    } else {
                        Game.clearBoard();
                    }
                    int dialogWidth = Game.dialogWidth;
                    int fullHeight;
                    // The dialog scales down linearly as transitionStep goes from 0 to 10, where 0
                    // is full size and 10 is zero. dialogHeight 100 gives a full height of 114,
                    // and step 5 gives 57. The panel stays centred on the dialog's own centre.
                    int height = (fullHeight = Game.dialogHeight + 14) * (10 - Game.transitionStep) / 10;
                    int width = dialogWidth * (10 - Game.transitionStep) / 10;
                    int halfHeight = height >> 1;
                    int halfWidth = width >> 1;
                    int centerX = Game.dialogWidth / 2 + Game.dialogX;
                    int centerY = Game.dialogHeight / 2 + Game.dialogY;
                    int panelX = centerX - halfWidth;
                    int panelY = centerY - halfHeight;
                    if (!Game.dialogOverGame) {
                        Hud.drawTitle(true, Game.shakeX, Game.shakeY);
                    }
                    drawPanel(panelX, panelY, width, height);
                    if (Game.dialogType == 1) {
                        // The clip shows exactly dialogLines rows of 18 px plus 4 px padding.
                        Game.gfx.setClip(Game.dialogX, Game.dialogY + 4 - 4, Game.dialogWidth, Game.dialogLines * 18 + 4);
                        int scroll = Game.dialogPage * Game.dialogLines * 18;
                        // firstLine and lastLine limit the wrapped text to the current page. They
                        // must be reset to 0 and Integer.MAX_VALUE right after the call, or every
                        // later wrapped text would be cut to this page.
                        Game.lastLine = (Game.firstLine = Game.dialogPage * Game.dialogLines) + Game.dialogLines - 1;
                        Game.drawWrappedText(Game.dialogText, Game.dialogX, Game.dialogY - scroll + 4, 0x1000 | Game.slot, Game.dialogWidth);
                        Game.firstLine = 0;
                        Game.lastLine = Integer.MAX_VALUE;
                        Game.resetClip();
                        int arrowX = Game.dialogX + Game.dialogWidth / 2;
                        // Arrows show only when there is a previous or next page. Page indices run
                        // from 0 to dialogPages - 1.
                        if (Game.dialogPage > 0) {
                            Game.drawAnimated(56, 0, (long) Game.elapsed(), arrowX, Game.dialogY);
                        }
                        if (Game.dialogPage < Game.dialogPages - 1) {
                            Game.drawAnimated(56, 1, (long) Game.elapsed(), arrowX, Game.dialogY + Game.dialogHeight);
                        }
                    }
                    if (Game.frameCounter % 8L < 5L) {
                        Game.drawText(Game.text(406), 120, 290, 4112, 0);
                    }
                    return;
                }
            case 54:
                Puzzles.drawQuizIntro();
                return;
            case 55:
                Puzzles.drawQuiz();
                return;
            case 56:
                Puzzles.drawQuizResult();
                return;
            case 57:
                {
                    drawBackground(0);
                    Hud.drawHeader(true, 36, 0);
                    Hud.drawTitle(true, 0, 0);
                    drawFrame();
                    Game.drawSprite(43, 2, 210, 52);
                    if (Game.needsRepaint) {
                        Game.addHotspot(195, 290, 45, 30, 202, false);
                        Game.needsRepaint = false;
                    }
                    if (Game.quizState == Game.quizAnswered) {
                        boolean unanswered;
                        // The answers entry one past the current question decides whether
                        // correctValue or wrongValue is counted up.
                        Game.counterValue = (unanswered = Game.answers[Game.questionId - 125 + 1] == 0) ? Game.correctValue : Game.wrongValue;
                        Game.drawCounter(60 - (Game.transitionStep << 1), 230, 0);
                    }
                    if (Game.quizState != Game.quizAnswered && Game.frameCounter % 8L < 5L) {
                        Game.drawText(Game.text(406), 120, 290, 4112, 0);
                    }
                    Game.changeState(-1, 408);
                    return;
                }
            case 58:
                {
                    drawBackground(0);
                    Hud.drawHeader(true, 36, 0);
                    Hud.drawTitle(true, 0, 0);
                    drawFrame();
                    if (Game.quizState == Game.quizChecked) {
                        if (Game.needsRepaint) {
                            Game.clearHotspots();
                            Game.addHotspot(140, 20, 60, 250, 2049, false);
                            Game.addHotspot(10, 20, 60, 250, 516, false);
                            Game.addHotspot(0, 290, 45, 30, 201, false);
                            Game.needsRepaint = false;
                        }
                        // Question ids start at 125, so questionId - 125 indexes answers.
                        boolean correct = Game.answers[Game.questionId - 125] == Game.chosenAnswer;
                        Game.drawAnimated(4, correct ? 2 : 3, (long) Game.elapsed(), 80, 277);
                        Game.drawText(Game.text(correct ? 410 : 411), 80, 210, 4112, 0);
                        Game.changeState(407, -1);
                        break;
                    }
                    if (Game.frameCounter % 8L < 5L) {
                        Game.drawText(Game.text(406), 80, 285, 4112, 0);
                    }
                    return;
                }
            case 59:
                drawBackground(0);
                if (Game.bonusTimer == 10L && Game.currentMusic != 30) {
                    Game.changeMusic(30);
                }
                if (Game.unlockType == 0) {
                    Hud.drawHeader(true, 1500, 0);
                    if (Game.bonusTimer >= 50L) {
                        drawFrame();
                    }
                    if (Game.bonusTimer > 10L) {
                        Game.drawText(Game.text(108), 120, 40, 20496, 0);
                    }
                    if (Game.bonusTimer > 20L) {
                        Game.drawText(Game.text(109), 120, 65, 4112, 0);
                    }
                    if (Game.bonusTimer > 40L) {
                        // The first pass draws with textVisible off, only to measure
                        // lastTextHeight. The shaded box is sized from those heights, and the text
                        // is drawn again on top. Reordering these steps would paint the box over
                        // the text.
                        Game.textVisible = false;
                        Game.drawWrappedText(Game.text(1425), 120, 120, 4112, 230);
                        int textHeight = 0 + Game.lastTextHeight;
                        Game.drawWrappedText(Game.text(1426), 120, 140, 4112, 230);
                        textHeight += Game.lastTextHeight;
                        Game.textVisible = true;
                        Game.shadeRect(0, 115, 240, textHeight + 11, 16777215);
                        Game.drawWrappedText(Game.text(1425), 120, 120, 4112, 230);
                        // Game.lastTextHeight now holds the first paragraph's height, so the
                        // second paragraph starts 5 px below it.
                        Game.drawWrappedText(Game.text(1426), 120, 120 + Game.lastTextHeight + 5, 4112, 230);
                    }
                    if (Game.bonusTimer > 70L && Game.frameCounter % 8L < 5L) {
                        Game.drawText(Game.text(406), 120, 305, 4112, 0);
                        break;
                    }
                } else {
                    Hud.drawHeader(true, 107, 0);
                    if (Game.bonusTimer >= 50L && Game.unlockCount == 1 || Game.bonusTimer >= 70L && Game.unlockCount > 1) {
                        drawFrame();
                    }
                    if (Game.bonusTimer > 10L) {
                        Game.drawText(Game.text(108), 120, 40, 20496, 0);
                    }
                    if (Game.bonusTimer > 20L) {
                        Game.drawText(Game.text(109), 120, 65, 4112, 0);
                    }
                    if (Game.bonusTimer > 40L) {
                        Game.textVisible = false;
                        Game.drawWrappedText(new StringBuffer().append(Game.text(0 + Game.unlockedItems[0])).append(" ").append(Game.text(111)).append(" ")
                                .append(Game.text(63 + Game.unlockedWorlds[0])).toString(), 120, 120, 4112, 160);
                        int textHeight = 0 + Game.lastTextHeight;
                        if (Game.unlockCount > 1) {
                            Game.drawWrappedText(new StringBuffer().append(Game.text(0 + Game.unlockedItems[1])).append(" ").append(Game.text(111)).append(" ")
                                    .append(Game.text(63 + Game.unlockedWorlds[1])).toString(), 120, 140, 4112, 160);
                            textHeight += Game.lastTextHeight;
                        }
                        // With one unlock there is no second paragraph or 5 px gap, so the box is
                        // shortened by 5.
                        if (Game.unlockCount == 1) {
                            textHeight -= 5;
                        }
                        Game.textVisible = true;
                        Game.shadeRect(0, 115, 240, textHeight + 11, 16777215);
                        Game.drawWrappedText(new StringBuffer().append(Game.text(0 + Game.unlockedItems[0])).append(" ").append(Game.text(111)).append(" ")
                                .append(Game.text(63 + Game.unlockedWorlds[0])).toString(), 120, 120, 4112, 160);
                    }
                    if (Game.bonusTimer > 60L && Game.unlockCount > 1) {
                        // lastTextHeight is still the first entry's height from the pass above,
                        // which places the second entry below it. It appears 20 ticks later than
                        // the first.
                        Game.drawWrappedText(new StringBuffer().append(Game.text(0 + Game.unlockedItems[1])).append(" ").append(Game.text(111)).append(" ")
                                .append(Game.text(63 + Game.unlockedWorlds[1])).toString(), 120, 120 + Game.lastTextHeight + 5, 4112, 160);
                    }
                    if ((Game.unlockCount == 1 && Game.bonusTimer > 70L || Game.unlockCount > 1 && Game.bonusTimer > 90L) && Game.frameCounter % 8L < 5L) {
                        Game.drawText(Game.text(406), 120, 305, 4112, 0);
                    }
                }
                return;
            case 60:
                {
                    drawBackground(Game.slot);
                    Game.clearScreen();
                    String prefix = new StringBuffer().append("|").append(0 + Game.slot).toString();
                    if (Game.frameCounter % 8L < 5L) {
                        System.out.println("show566666666666666");
                        Game.drawText(new StringBuffer().append(prefix).append(Game.text(406)).toString(), 120, 305, 4112, 0);
                    }
                    return;
                }
            case 61:
                drawBackground(Game.worldIndex);
                Game.resetAnim();
                if (Game.frameCounter % 8L < 5L) {
                    Game.drawText(Game.text(406), 120, 305, 0x1010 | Game.worldIndex, 0);
                }
                return;
            case 62:
                drawPlayfield();
                if (Game.inGame) {
                    drawTrack();
                    Game.drawSprite(59, 15, 0, 260);
                    Game.drawSprite(59, 16, 240, 260);
                    Hud.drawCaption(Game.text(550), 50, false);
                }
                Hud.drawSoftkeys();
                Hud.drawCursor(-1, -1);
                return;
            case 63:
                drawStageIntro();
                return;
            case 64:
                drawPlayfield();
                if (Game.inGame) {
                    Game.fillRect(Game.gfx, 6, 86, 91, 200, 16766693);
                    Game.fillRect(Game.gfx, 142, 86, 91, 200, 16766693);
                    Game.drawSprite(60, 0, 52, 180);
                    Game.drawSprite(60, 0, 188, 180);
                    Game.slotsDemo = false;
                    if (Game.gameType == 11) {
                        Game.slotsDemo = true;
                        if (Game.levels[Game.levelIndex] > 5) {
                            int leftFrame;
                            // The frame is 3 on the chosen side and 2 otherwise. The non-chosen
                            // side is drawn only while activePlayer is -1.
                            if ((leftFrame = Game.pairChoice == 0 ? 3 : 2) == 3 || Game.activePlayer == -1) {
                                Game.drawAnimated(60, leftFrame, (long) Game.elapsed(), 52, 180);
                            }
                            int rightFrame;
                            if ((rightFrame = Game.pairChoice == 1 ? 3 : 2) == 3 || Game.activePlayer == -1) {
                                Game.drawAnimated(60, rightFrame, (long) Game.elapsed(), 188, 180);
                            }
                        } else {
                            int markerX = Game.pairSide == 0 ? 52 : 188;
                            Game.drawAnimated(60, 1, (long) Game.elapsed(), markerX, 180);
                        }
                    }
                    int sprite;
                    int frame;
                    if (Game.activePlayer == 0) {
                        sprite = 47;
                        frame = 30;
                    } else {
                        sprite = 47;
                        frame = Game.pairSide == 0 ? 31 : 32;
                    }
                    Game.drawAnimated(sprite, frame, (long) Game.elapsed(), 120, 160);
                    Game.drawPair(Game.leftValue, Game.leftExtra);
                    Game.drawPair(Game.rightValue, Game.rightExtra);
                    Hud.drawCaption(Game.text(553), 45, false);
                }
                Hud.drawSoftkeys();
                Hud.drawCursor(-1, -1);
                return;
            case 65:
                drawBoard();
                return;
            case 66:
                {
                    Game.fillScreen(0);
                    int ticks;
                    if ((ticks = Game.elapsed()) <= 30) {
                        // Fade-in reaches full opacity after 2 ticks, since 2 * 255 / 2 = 255.
                        // After tick 30 the second text fades in the same way, counted from tick
                        // 30.
                        Game.sprites[19].opacity = Math.min(ticks * 255 / 2, 255);
                        Game.drawWrappedText(Game.text(413), 120, 110, 20496, 190);
                        break;
                    }
                    Game.sprites[19].opacity = Math.min((ticks - 30) * 255 / 2, 255);
                    Game.drawText(Game.text(414), 120, 150, 20496, 0);
                    return;
                }
            case 67:
                {
                    drawBackground(0);
                    setMenu(Game.creditsMenuItems, Game.creditsMenuState);
                    Hud.drawHeader(true, 500, 0);
                    drawMenu();
                    Hud.drawTitle(true, 0, 0);
                    drawFrame();
                    return;
                }
            case 68:
                Game.drawAboutScreen();
                return;
            case 69:
                Game.drawHelpScreen();
                return;
            case 70:
                Game.drawSoundScreen();
                return;
            case 71:
                Game.drawLanguageScreen();
                return;
            case 72:
                Game.drawExitScreen();
                break;
            default:
                break;
        }
    }
}
