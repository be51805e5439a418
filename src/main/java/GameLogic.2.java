import java.util.Vector;

/**
 * Screen entry logic: each screen id gets its one-time setup here, before that screen's first
 * update or draw. Per-frame work lives elsewhere, so anything placed here runs once per transition
 * into the screen.
 */
public final class GameLogic extends GameState {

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
                        GameLogic.runScript(key + 95 - 2);
                    }
                    catch (Exception exception) {
                    }
                    GameState.playTrack(key, 1);
                }
                if (GameState.launchMode == 2) {
                    GameLogic.setFlags(new int[]{1});
                    GameState.screens[10] = null;
                    GameState.screens[1] = null;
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
                // row therefore needs at least 3 * levelItems.length entries.
                for (int row = 0; row < GameState.levelItems.length; ++row) {
                    GameState.levelItems[row][8] = GameState.currentGame;
                    GameState.levelItems[row][10] = GameState.levelLayouts[GameState.currentGame][row * 3];
                    GameState.levelItems[row][11] = GameState.levelLayouts[GameState.currentGame][row * 3 + 1];
                    GameState.levelItems[row][14] = GameState.levelLayouts[GameState.currentGame][row * 3 + 2];
                }
                // applyParams and reset run after the rows are filled, so they see this game's
                // layout. The lock column is then rewritten after them, so reset cannot undo it.
                GameLogic.applyParams(GameState.levelItems, GameState.levelMenuState);
                GameLogic.reset();
                GameState.selectedIndex = 0;
                GameState.levelMenuState[9] = 0;
                // Only the first 5 rows get a lock state. Unlock ids run currentGame * 5 + row, so
                // game 2, row 3 checks id 13.
                for (int row = 0; row < 5; ++row) {
                    GameState.levelItems[row][2] = GameState.isUnlocked(GameState.currentGame * 5 + row) ? 1 : 0;
                }
                GameState.transitionDone = false;
                break;
            }
            case 5: {
                GameLogic.applyParams(GameState.modeItems, GameState.modeMenuState);
                GameLogic.reset();
                GameState.gameMode = 0;
                GameState.modeMenuState[9] = 0;
                GameState.clearButtons();
                GameState.setupModeMenu();
                break;
            }
            case 6: {
                GameState.scrollOffset = 0;
                GameLogic.applyParams(GameState.gameItems, GameState.gameMenuState);
                GameLogic.reset();
                int kw = GameState.currentGame;
                // Mode 2 forces key 5 and mode 3 forces key 6 in place of currentGame. Mode 3 is
                // tested last, but the two flags can never both be set.
                int n = GameState.gameMode == 2 ? 1 : 0;
                int n2 = GameState.gameMode == 3 ? 1 : 0;
                if (n != 0) {
                    kw = 5;
                }
                if (n2 != 0) {
                    kw = 6;
                }
                for (int row = 0; row < GameState.gameItems.length; ++row) {
                    GameState.gameItems[row][8] = kw;
                }
                GameState.gameMenuState[9] = 0;
                GameState.setupGameMenu();
                GameState.transitionDone = false;
                break;
            }
            case 7: {
                GameScreens.resetInputState();
                break;
            }
            case 8: {
                // This screen and the minigame screens after it each build a fresh main Deck sized
                // for that minigame. Each then calls pickStage with the stage count of its own
                // levelData table, so stageIndex is chosen before the level is built from it.
                GameState.mainDeck = new Deck(2, 16, 0);
                GameState.auxDeck = new Deck(1, 16, 1);
                GameState.tiles = new Tile[5][6];
                // levelData slot 1 is read here as int[][]. A different element type in that slot
                // throws ClassCastException on entry.
                GameState.pickStage(((int[][]) GameState.levelData[1]).length);
                GameScreens.buildBoard(GameState.stageIndex);
                break;
            }
            case 9: {
                GameState.byteGrid = (byte[][]) GameState.levelData[0];
                GameState.mainDeck = new Deck(3, 6, 0);
                GameState.pickStage(GameState.byteGrid.length);
                GameLogic.setupLevelData();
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
                GameState.screens[6].select(GameState.menuCursor);
                GameState.listSelection = 0;
                GameState.refreshList();
                GameState.listConfirmed = false;
                break;
            }
            case 11: {
                GameScreens.resolveRound();
                break;
            }
            case 12: {
                GameState.unloadResource(26);
                GameState.unloadResource(27);
                GameState.resultShown = false;
                GameState.resultAnimated = false;
                // When hits is zero, accuracy is set to 0 directly. This also avoids dividing by
                // zero when hits and misses are both 0; otherwise 30 hits and 10 misses give 75.
                if (GameState.hits == 0) {
                    GameState.accuracy = 0;
                } else {
                    GameState.accuracy = GameState.hits * 100 / (GameState.hits + GameState.misses);
                }
                if (GameState.currentCombo > GameState.bestCombo) {
                    GameState.bestCombo = GameState.currentCombo;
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
                int n = GameState.roundTime;
                int n2 = 0;
                // The checks run in order of rising strictness, and each later match overwrites
                // the earlier ones, leaving the tightest band. A roundTime of 350 ends with n2 = 4
                // and timeGrade 7. Times above 1000 keep n2 = 0 and timeGrade 13.
                GameState.timeGrade = 13;
                if (n <= 1000) {
                    n2 = 1;
                    GameState.timeGrade = 13;
                }
                if (n <= 800) {
                    n2 = 2;
                    GameState.timeGrade = 11;
                }
                if (n <= 600) {
                    n2 = 3;
                    GameState.timeGrade = 9;
                }
                if (n <= 400) {
                    n2 = 4;
                    GameState.timeGrade = 7;
                }
                if (n <= 200) {
                    n2 = 5;
                    GameState.timeGrade = 5;
                }
                if (n <= 100) {
                    n2 = 6;
                    GameState.timeGrade = 3;
                }
                int n3 = n2;
                if (GameState.gameMode == 1 && GameState.subMode == 0) {
                    if (GameState.isTrainingRun()) {
                        // Training runs add stageIndex * 10 / 3 (stage 4 adds 13). This branch
                        // skips the 0..1000 clamp below.
                        GameState.skillLevels[GameState.currentGame] += GameState.stageIndex * 10 / 3;
                    } else {
                        if (n > 1000) {
                            GameState.skillLevels[GameState.currentGame] += 60;
                        } else {
                            // The target time grows with skill, from 200 at skill 0 to 500 at
                            // skill 1000. At skill 500 the target is 350.
                            int n4 = 200 + GameState.skillLevels[GameState.currentGame] * 300 / 1000;
                            if (n != n4) {
                                int n5 = 0;
                                if (n < n4) {
                                    // Beating the target gives a negative step of at most 30; at
                                    // target 350 a time of 175 gives -15. Running over the target
                                    // gives a positive step of up to 60 as the time nears 1000.
                                    // Both divisors stay above zero because the target lies within
                                    // 200..500.
                                    n5 = (n - n4) * 30 / n4;
                                }
                                if (n > n4) {
                                    n5 = (n - n4) * 60 / (1000 - n4);
                                }
                                GameState.skillLevels[GameState.currentGame] += n5;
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
                GameState.unloadResource(GameLogic.getKeyAction());
                GameState.loadResource(28);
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
                GameState.mainDeck = new Deck(6, 128, 0);
                GameState.pickStage(((int[][]) GameState.levelData[3]).length);
                GameScreens.buildTargetField(GameState.stageIndex);
                GameState.startTimer();
                break;
            }
            case 15: {
                GameState.memoryStages = (int[][]) GameState.levelData[2];
                GameState.initMemory();
                GameState.mainDeck = new Deck(4, 4, 0);
                GameState.pickStage(GameState.memoryStages.length);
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
                GameScreens.setupSlotLayout(GameState.stageIndex);
                GameState.initSlots();
                break;
            }
            case 18: {
                GameState.mainDeck = new Deck(1, 256, 0);
                if (GameState.gameMode == 2 || GameState.gameMode == 1 && GameState.subMode == 1) {
                    GameState.auxDeck = new Deck(13, 4, 0);
                }
                GameState.pickStage(((byte[][]) GameState.levelData[6]).length);
                GameScreens.buildPathLevel(GameState.stageIndex);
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
                GameState.versusMode = GameState.gameMode == 2 || GameState.gameMode == 1 && GameState.subMode == 1;
                GameState.mainDeck = new Deck(1, 32, 0);
                GameState.pickStage(((int[][]) GameState.levelData[8]).length);
                Minigames.loadStage(GameState.stageIndex);
                break;
            }
            case 21: {
                GameState.stepCount = 0;
                GameState.boardStages = (int[][]) GameState.levelData[9];
                GameState.initBoard();
                GameState.mainDeck = new Deck(9, 5, 0);
                GameState.pickStage(GameState.boardStages.length);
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
                GameState.addButton(195, 290, 45, 30, 202, false);
                break;
            }
            case 24: {
                GameLogic.loadLevelData();
                break;
            }
            case 25: {
                GameState.resultShown = false;
                GameState.resultAnimated = false;
                Minigames.computeRating();
                Minigames.computeScores();
                Minigames.computeResult();
                if (GameState.roundRating == 0) {
                    GameLogic.showHint(299, 0, 40);
                } else {
                    int hint;
                    // Each nonzero rating owns three hint ids starting at 300 + (rating - 1) * 3.
                    // A range of 0..2 then picks one; rating 2 picks among 303..305.
                    GameLogic.showHint(hint = 300 + (GameState.roundRating - 1) * 3 + Rng.range(0, 2), 0, 40);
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
                Minigames.loadPipes(GameState.stageIndex);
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
                Minigames.loadBoard(GameState.stageIndex);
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
                Minigames.setupPattern(GameState.stageIndex);
                GameState.initPattern();
                break;
            }
            case 34: {
                GameState.optionStages = (int[][]) GameState.levelData[28];
                GameState.stageSolved = false;
                GameState.pickStage(GameState.optionStages.length);
                Minigames.buildMenu();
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
                PuzzleScreens.newPuzzle(GameState.stageIndex);
                GameState.initPuzzleView();
                break;
            }
            case 37: {
                GameState.gridStages = (int[][]) GameState.levelData[23];
                GameState.gridMarks = new int[2][2];
                GameState.pickStage(GameState.gridStages.length);
                GameLogic.resetLevel2();
                break;
            }
            case 38: {
                GameState.pickStage(((int[][]) GameState.levelData[24]).length);
                GameState.initBalance();
                GameState.startBalance();
                break;
            }
            case 39: {
                GameState.pickStage((GameState.pairStages = (int[][]) GameState.levelData[25]).length);
                PuzzleScreens.initPairs();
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
                PuzzleScreens.initMenuMain();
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
                GameState.scoreMode = 1;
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
                if (!GameState.isTrainingRun()) {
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
                    GameState.scoreMode = 0;
                    GameState.finalMax = 70;
                    int n6;
                    int n7;
                    // This scale assumes the three ratings sum to at most 18. Zero maps to the
                    // floor of 20 and 18 maps to the cap of 70. Between them the score is linear
                    // with a jitter of ±1, then clamped; a sum of 9 gives about 45.
                    if ((n6 = GameState.roundRatings[0] + GameState.roundRatings[1] + GameState.roundRatings[2]) == 0) {
                        n7 = 20;
                    } else if (n6 == 18) {
                        n7 = 70;
                    } else {
                        n7 = 20 + n6 * 50 / 18 + Rng.jitter(-1, 1);
                    }
                    if (n7 < 20) {
                        n7 = 20;
                    }
                    if (n7 > 70) {
                        n7 = 70;
                    }
                    GameState.finalScore = n7;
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
                    GameState.scoreMode = 1;
                    GameState.finalMax = 100;
                    int n8;
                    int n9;
                    if ((n8 = GameState.roundRatings[0] + GameState.roundRatings[1] + GameState.roundRatings[2]) == 0) {
                        n9 = 0;
                    } else if (n8 == 18) {
                        n9 = 100;
                    } else {
                        // The same ratings sum maps to 0..100, with a jitter of ±2, then clamped;
                        // a sum of 9 gives about 50.
                        n9 = n8 * 100 / 18 + Rng.jitter(-2, 2);
                    }
                    if (n9 < 0) {
                        n9 = 0;
                    }
                    if (n9 > 100) {
                        n9 = 100;
                    }
                    GameState.finalScore = n9;
                    PuzzleScreens.pushValue(94, 84, (byte) GameState.finalScore);
                    int n10;
                    // These bands must stay in rising order, because the first match picks the
                    // hint.
                    if ((n10 = GameState.finalScore) == 0) {
                        GameLogic.showHint(324, 0, 40);
                    } else if (n10 < 15) {
                        GameLogic.showHint(325, 0, 40);
                    } else if (n10 < 30) {
                        GameLogic.showHint(326, 0, 40);
                    } else if (n10 < 50) {
                        GameLogic.showHint(327, 0, 40);
                    } else if (n10 < 60) {
                        GameLogic.showHint(328, 0, 40);
                    } else if (n10 < 70) {
                        GameLogic.showHint(329, 0, 40);
                    } else if (n10 < 80) {
                        GameLogic.showHint(330, 0, 40);
                    } else if (n10 < 90) {
                        GameLogic.showHint(331, 0, 40);
                    } else if (n10 < 100) {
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
                GameLogic.applyParams(GameState.optionItems, GameState.optionMenuState);
                GameLogic.reset();
                GameState.optionMenuState[9] = 0;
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
                GameState.addScrollArea(548, 0, 70, 22, 225, 127, 80, 4096, 4);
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
                GameState.addScrollArea(124, 0, 0, 25, 60, 130, 140, 4096, 7);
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
                GameLogic.loadLevel(GameState.stageIndex);
                GameState.startLevelRound();
                break;
            }
            case 63: {
                GameState.pickStage((GameState.randomStages = (int[][]) GameState.levelData[26]).length);
                GameLogic.initRandomLevel();
                GameState.startRandomRound();
                break;
            }
            case 64: {
                GameState.pickStage(((int[][]) GameState.levelData[27]).length);
                GameLogic.setupLevel();
                GameState.startSetupRound();
                break;
            }
            case 65: {
                GameLogic.buildLayout();
                GameState.startLayoutRound();
                break;
            }
            case 66: {
                GameState.refreshList();
                break;
            }
            case 67: {
                GameLogic.applyParams(GameState.mainItems, GameState.mainMenuState);
                GameLogic.reset();
                GameState.clearButtons();
                GameState.currentMenuState[9] = 0;
                GameState.menuCursor = 0;
                GameState.setupMainMenu();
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
                GameState.setupExtras();
                break;
            }
            case 71: {
                GameState.setupRecords();
                break;
            }
            case 72: {
                GameState.setupExit();
                break;
            }
        }
    }

}
