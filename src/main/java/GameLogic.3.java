import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameLogic extends GameState {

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
            if (menuMode == 1) {
               setScreen(66);
               fadeLevel = -10;
               ConditionCheck.configure(canvas, GloftBRC3.instance, 240, 320);
               if (cachedImages[1] != null)
                  cachedImages[1] = null;
            }
            if (menuMode == 2) {
               scrollOffset = 0;
               selectedItem = 0;
               subMenuType = 0;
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
                  }
                  returnFromGame = false;
               } else if (returnToModeMenu) {
                  if (lastMode == 5) {
                     openMenuPath(new int[]{
                              2, 41, 42
                     });
                     subMenuType = 2;
                  } else if (lastMode == 6) {
                     openMenuPath(new int[]{
                              2, 41, 43
                     });
                     subMenuType = 3;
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
               } else if (gameMode == 0 && hasSavedGame()) {
                  showTextById(104, 0, 0, false);
               } else {
                  openScreen(2);
               }
               // Setting the fade to -10 restarts the fade-in. isReady accepts input only once
               // fadeLevel reaches 0.
               fadeLevel = -10;
               selectedItem = 0;
            }
            if (menuMode == 4)
               setScreen(60);
            break;
          case 1:
            setScreen(66);
            if (cachedImages[1] != null)
               cachedImages[1] = null;
            break;
          case 2:
            resetMessage();
            break;
          case 3:
            if (gameMode == 0 && hasSavedGame()) {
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
            menuMode = 4;
            setScreen(0);
            break;
          case 7:
            transitionTimer = 100;
            beginTransition();
            break;
          case 8:
            tileLayer = null;
            overlayLayer = null;
            menuBackground = null;
            break;
          case 9:
            tileLayer = null;
            overlayLayer = null;
            inputLayer = null;
            roundTable = null;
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
            tileLayer = null;
            screen14Images = null;
            screen14Text = null;
            break;
          case 15:
            screen15Data = null;
            // These screens call clear() without a null check, so the layers must still be set
            // when leaving them. Screen 18 is the one that checks first.
            tileLayer.clear();
            tileLayer = null;
            overlayLayer.clear();
            overlayLayer = null;
            break;
          case 16:
            tileLayer.clear();
            tileLayer = null;
            screen16Data = null;
            break;
          case 17:
            tileLayer.clear();
            tileLayer = null;
            sharedListData = null;
            break;
          case 18:
            if (tileLayer != null) {
               tileLayer.clear();
               tileLayer = null;
            }
            // Reads as subMenuType 2, or subMenuType 1 with option 1, because && binds tighter
            // than ||.
            if (subMenuType == 2 || subMenuType == 1 && subMenuOption == 1) {
               if (overlayLayer != null) {
                  overlayLayer.clear();
                  overlayLayer = null;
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
            tileLayer = null;
            overlayLayer = null;
            inputLayer = null;
            break;
          case 20:
            tileLayer.clear();
            tileLayer = null;
            break;
          case 21:
            tileLayer.clear();
            tileLayer = null;
            overlayLayer.clear();
            overlayLayer = null;
            screen21Images = null;
            screen21Frames = null;
            screen21Text = null;
            screen21Layout = null;
            break;
          case 22:
            tileLayer.clear();
            tileLayer = null;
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
            levelData = null;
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
            tileLayer.clear();
            tileLayer = null;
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
        applyParams(settingsRows, settingsValues);
        reset();
        settingsChanged = true;
        // Column 2 of the row is set to 0 when a save exists and 1 otherwise.
        settingsRows[1][2] = hasSavedGame() ? 0 : 1;
        modeRows[0][2] = hasSavedGame() ? 0 : 1;
        if (soundSetting != 0) {
            if (!skipMusicOnce)startMusic(0, 1);
            else skipMusicOnce = false;
        }
        int[] values = settingsValues;
        pressedKeys = 0;
        values[9] = 0;
        resetTimers();
        enabledModeCount = 0;
        // Counts rows whose column 1 is 1.
        for (int i = 0; i < modeRows.length; i++) {
            if (modeRows[i][1] == 1) enabledModeCount++;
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
            Painter.drawRect(g, x, y, w, h - 1);
        }
    }

    /**
     * Fills the whole screen with the gradient color pair at the given index.
     */
    public static void drawTile(int mapIdx) {
        // Colors are stored in pairs, so mapIdx 2 uses entries 4 and 5.
        drawGradientRect(graphics, 0, 0, 240, 320, 32, gradientColors[mapIdx << 1], gradientColors[(mapIdx << 1) + 1], 0);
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
        roundPhase = 3;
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
                int k2 = 0;
                for (int j = 0; j < values.length; j++) {
                    if (j != start) rest[k2++] = values[j];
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
        elapsedTime = 0L;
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
        targetSum = Rng.randomBetween(roundTable[levelIndex][0], roundTable[levelIndex][1]);
        valueCount = roundTable[levelIndex][2];
        termCount = roundTable[levelIndex][3];
        // The table value is scaled by 500. A value of 6 gives a limit of 3000.
        timeLimit = roundTable[levelIndex][7] * 500;
        keyValues = new int[10];
        keyCount = 0;
        promptedIndex = GameScreens.mapKeyToSlot(valueCount);
        roundPhase = 2;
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
                roundValues[i - 1] = Rng.randomBetween(1, total - (termCount - i));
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
            byte rule = roundTable[levelIndex][i + 4 - termCount];
            if (rule == 0) {
                roundValues[i] = Rng.randomBetween(1, targetSum - 1);
            } else if (rule > 0 && rule < 6) {
                // Integer division. Rule 3 with targetSum 20 gives values in 1..10.
                roundValues[i] = Rng.randomBetween(1, rule * targetSum / 6);
            } else if (rule == 6) {
                roundValues[i] = targetSum;
            }
        }

        // shuffleSlots loops until it finds a free slot, so valueCount must be at most 9 or it
        // never ends.
        shuffleSlots(valueCount);

        tileLayer.clear();
        int n = 0;
        for (int i = 0; i < slotOrder.length; i++) {
            if (slotOrder[i] >= 0) {
                // Equal values share one key slot, so two tiles showing the same number get the
                // same frame.
                tileLayer.addTile(i, findOrAssignSlot(roundValues[slotOrder[i]]), roundValues[slotOrder[i]], n);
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
            int r = 0;
            do {
                r = Rng.randomBetween(0, 8);
            } while (slotOrder[r] >= 0);
            slotOrder[r] = i;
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
            slot = Rng.randomBetween(0, 9);
        } while (keyValues[slot] > 0);
        keyValues[slot] = value;
        return slot;
    }

    /**
     * Finds the tile of the tile layer with the given id, or null.
     */
    public static Tile findTileById(int id) {
        for (int i = 0; i < tileLayer.tiles.size(); i++) {
            Tile t = (Tile) tileLayer.tiles.elementAt(i);
            if (id == t.id) return t;
        }
        return null;
    }

    /**
     * Renders the current round state: the equation display, draggable
     * elements, phone button prompts, and completion feedback.
     */
    private static void drawRoundScreen() {
        showStageMessage();
        GameScreens.drawTimeWarning(-1, -1);
        GameScreens.drawHeader();

        String s = "";
        for (int i = 0; i < pickedSlots[1].length; i++) {
            if (pickedSlots[1][i] == -1) {
                if (roundPhase == 3) {
                    if (roundResult == 1 || roundResult == 0) {
                        s = s + "= " + targetSum;
                    } else if (currentSum < targetSum) {
                        s = s + "< " + targetSum;
                    } else {
                        s = s + "> " + targetSum;
                    }
                } else if (i == 0) {
                    s = s + "|0?|4 = " + targetSum;
                } else {
                    s = s + "+ |0?|4 = " + targetSum;
                }
                break;
            }
        }

        if (roundVisible) {
            if (roundPhase == 3 && roundResult == -1) {
                drawString(solutionText, 120, 180, 20496, 0);
            }

            GameScreens.drawOption(getText(502) + targetSum + "|4.", 220, false);

            for (int i = 0; i < tileLayer.tiles.size(); i++) {
                Tile t = (Tile) tileLayer.tiles.elementAt(i);
                int idx = t.id;
                if (slotOrder[idx] >= 0 && slotFade[idx] < 3) {
                    t.drawInSlot();
                }
            }
            inputLayer.draw();

            int secondRowWidth = 0;

            if (chosenTiles.size() == 0) {
                drawString(s, 120, 86, 20496, 0);
            } else {
                // With drawing disabled, drawString only measures the text into lastTextWidth, so
                // the width of s is known before laying out the rows.
                drawEnabled = false;
                drawString(s, 0, 0, 20480, 0);
                int textWidth = lastTextWidth + 4;
                drawEnabled = true;
                int firstRowWidth;
                if (chosenTiles.size() <= 3) {
                    int rowWidth;
                    // Tiles are 31 wide with an 18-wide "+" gap between them. Two tiles give 2*31
                    // + 18 = 80 plus the text width.
                    firstRowWidth = (rowWidth = chosenTiles.size() * 31 + (chosenTiles.size() - 1) * 18) + textWidth;
                } else {
                    // Three tiles fill the first row: 3*31 + 2*18 = 129. The rest and the text go
                    // to a second row.
                    firstRowWidth = 129;
                    secondRowWidth = 18 + (chosenTiles.size() - 3) * 31 + (chosenTiles.size() - 3 - 1) * 18 + textWidth;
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
                        drawString("+", x + 9, 86, 20496, 0);
                        x += 18;
                    }
                }

                if (secondRowWidth == 0) {
                    drawString(s, x + 4, 86, 20480, 0);
                } else {
                    int rowX = (240 - secondRowWidth) / 2;
                    for(int i = 3; i < chosenTiles.size(); i++) {
                        if(i <= chosenTiles.size() - 1) {
                            drawString("+", rowX, 131, 20480, 0);
                            rowX += 14;
                        }
                        Tile t = (Tile)chosenTiles.elementAt(i);
                        t.y = 135;
                        t.x = rowX + 15 + 1;
                        t.draw();
                        rowX += 31;
                    }
                    drawString(s, rowX + 4, 131, 20480, 0);
                }
            }

            /* Key hint for the prompted value */
            if (roundPhase == 2) {
                // Assumes the tile for the active slot exists. A null result would throw here
                // while the round is in phase 2.
                drawSprite(47, 25, keyIcons, findTileById(findActiveSlot()).frame, 280);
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
        levelData = (byte[]) loadedResources[0];
        Rng.setData(levelData);

        /* Read the chunk count */
        chunkCount = Rng.readInt();

        // Each chunk-table entry is one int read straight after the count.
        chunkTable = new int[chunkCount];
        for (int i = 0; i < chunkTable.length; i++) {
            chunkTable[i] = Rng.readInt();
        }

        lastLevelId = -1;
        prepareLevels(chunkCount);
        parseLevelEntries();
    }

    /**
     * Reads a little-endian 16-bit signed short from a byte array.
     */
    private static int readShort(byte[] bs, int index) {
        // The high byte is sign-extended and the low byte is masked to 0..255, so bytes {0xFE,
        // 0xFF} give -2 and {0x34, 0x12} give 0x1234.
        return (bs[index + 1] << 8) | (bs[index] & 0xff);
    }

    /**
     * Parses the chunk of the chosen level into levelEntries and targetOrder,
     * then resets the round counters.
     */
    private static void parseLevelEntries() {
        startEntry = 0;

        /*
         * Picks a level id from the block of eight that belongs to the
         * current level index, never the same as the last one. Sequential
         * mode takes the next level instead.
         */
        int low = levelIndex / 10 << 3;
        int high = low + 8;
        int levelId;
        while ((levelId = Rng.randomInRange(low, high)) == lastLevelId);
        // In sequential mode the random draw above still runs, but its result is replaced.
        if (sequentialMode) {
            levelId = nextSequentialLevel();
        }
        lastLevelId = levelId;
        levelChunk = Minigames.extractChunk(chunkTable, levelData, levelId);

        /* Each entry takes seven shorts (14 bytes) of the chunk */
        levelEntries = new int[levelChunk.length / 14][10];

        int offset = 0;

        Vector vector = new Vector();

        targetCount = 0;
        hitCount = 0;
        currentTarget = 0;
        missCount = 0;
        topLimit = 320;

        // Each entry reads seven shorts in this order: field 9, 2, 3, 4, 5, 6, 7. The offset must
        // advance by 2 after each read to stay aligned with the 14-byte record.
        for(int index = 0; index < levelEntries.length; index++) {
            levelEntries[index][9] = readShort(levelChunk, offset);
            offset += 2;
            levelEntries[index][2] = readShort(levelChunk, offset);
            offset += 2;
            // Field 3 is stored with 50 added to the file value, and topLimit and bottomLimit are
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
               // bottomLimit comes from the last type-2 entry read. Earlier type-2 entries are
               // overwritten.
               bottomLimit = levelEntries[index][3] - 35;
            } else {
                levelEntries[index][1] = Rng.randomBetween(0, 3);

                if(levelEntries[index][5] == 1) {
                    // topLimit keeps the smallest (field 3 - 73) over type-1 entries and starts at
                    // 320. For example, field 3 values 200 and 150 give topLimit 77.
                    if(levelEntries[index][3] - 73 < topLimit ) {
                         topLimit = levelEntries[index][3] - 73;
                    }
                }
            }
            offset += 2;

            /* Entries of type 2 are kept sorted by field 2 */
            if(levelEntries[index][5] == 2) {
                int position = 0;

                // Inserts before the first stored entry with a larger field 2. Equal values
                // therefore keep their file order.
                for(position = 0; position < vector.size() ; position++) {
                    int[] entry = (int[])vector.elementAt(position);

                    if(levelEntries[index][2] < entry[1]) {
                        break;
                    }
                }
                vector.insertElementAt(new int[]{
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

        targetOrder = new int[vector.size()];
        for(int index = 0; index < targetOrder.length; index++) {
           targetOrder[index] = ((int[])vector.elementAt(index))[0];
        }

        roundPhase = 0;
        spawnDelay = Rng.randomBetween(40, 80);
        // Half the span plus 10. For example, bottomLimit 280 and topLimit 100 give 100.
        midHeight = ((bottomLimit - topLimit) / 2) + 10;
        cursorX = 30;
        cursorY = topLimit;
        elapsedTime = 0L;

        // currentTarget is chosen from the count of type-2 entries, so targetOrder must not be
        // empty for the mapping to refer to an entry.
        currentTarget = GameScreens.mapKeyToSlot(targetOrder.length);
    }
}
