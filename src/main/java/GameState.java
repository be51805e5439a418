import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and main loop. Every other game class extends it to share its static state:
 * the current screen, input, timers, texts, painters, resources and the saved data.
 */
public class GameState extends Canvas implements Runnable {

    // ---- loop and screens ------------------------------------------------------------------
    static MIDlet midlet;
    /**
     * run() loops while this is true; setting it false ends the loop after the current frame.
     */
    static boolean running = true;
    static Graphics graphics;
    static int screenId = -1;
    static int previousScreen = -1;
    /**
     * -1 means no switch is pending. setScreen writes it, and run() applies it at the start of the
     * next frame, before update.
     */
    static int pendingScreen = -1;
    /**
     * latchInput moves this into pendingScreen only when no other switch is pending, so it takes
     * effect at least one frame later and is never dropped.
     */
    static int delayedScreen = -1;
    static int frameCounter;
    /**
     * Milliseconds of the last frame, sleep included, capped at 200.
     */
    static long frameDelta = 50;
    /**
     * At most 16 screens deep: openScreen stops pushing beyond that.
     */
    static int[] stateStack = new int[16];
    static int stateDepth;

    // ---- input -----------------------------------------------------------------------------
    static int keysDown;
    /**
     * Presses collected since the last frame. latchInput hands them to keysPressed, so a key
     * pressed and released between two frames is still seen once.
     */
    static int keysLatched;
    static int keysPressed;
    static int keysReleasedLatched;
    static int keysReleased;
    /**
     * Frames a key has stayed down with no new press; isKeyHeld repeats on it.
     */
    static int heldFrames;
    static int lastKey = -2;
    static Vector buttons = new Vector();
    static TouchEvent touchedButton;
    static TouchEvent pointerButton;
    static boolean touchReleased;
    static boolean pointerUp;

    // ---- text --------------------------------------------------------------------------------
    static String[] texts = new String[0];
    static int textWidth;
    static boolean textVisible = true;
    static int textColor;
    static int clipStart;
    /**
     * Only lines clipStart..clipEnd of a text are drawn; the defaults draw every line.
     */
    static int clipEnd = Integer.MAX_VALUE;
    /**
     * The index comes from the low nibble of the flags or a '|n' tag, taken modulo 10, so nibbles
     * 10..15 give colours 0..5.
     */
    static final int[] textColors = {0xFFFFFF, 0x000000, 0xFF4040, 0x40C040, 0x4080FF, 0xFFE040,
        0xFF9020, 0xC060FF, 0x808080, 0x40E0E0};

    // ---- resources ---------------------------------------------------------------------------
    static Painter[] sprites = new Painter[61];
    static Object[] levelData = new Object[29];
    static byte[] resourceTable;
    static byte[] conditionData;
    static int[] flagMasks;

    // ---- timers and sound ----------------------------------------------------------------------
    static long[] timerStart = new long[8];
    static long[] timerLength = new long[8];
    static final Random random = new Random();
    static int currentSound = -1;
    static int currentMusic = -1;
    static boolean musicEnabled = true;
    static boolean effectsEnabled = true;

    // ---- saved data ----------------------------------------------------------------------------
    static byte[] saveData = new byte[700];

    // ---- the rest of the shared state, as the screens use it ----------------------------------
    static int accuracy;
    static int accuracyRating;
    static boolean active;
    static int activeIndex;
    static String activeMessage;
    static int anagramAnswer;
    static int[] anagramOptions;
    static int animationCount;
    static int answerIndex;
    static boolean answerShown;
    static int answerState;
    static int answerTimer;
    static boolean answered;
    static int attemptsLeft;
    static boolean autoAdvance;
    static boolean autoScroll;
    static Deck auxDeck;
    static int bannerX;
    static int barColor;
    static int baseLevel;
    static int baseSpeed;
    static int baseX;
    static int baseY;
    static int bestStreak;
    static int bestTime;
    static int bestTimeGame;
    static int[][] menuRows;
    static int boardCols;
    static boolean boardDrawn;
    static int boardMoves;
    static int boardRows;
    static int[][] boardStages;
    static int levelBonus;
    static int bonusCount;
    static Deck bonusDeck;
    static int answerSpeed;
    static int bonusNotes;
    static int boostCount;
    static int[][] bottomCards;
    static int boxCenterX;
    static int boxCenterY;
    static int boxH;
    static int boxHeight;
    static int boxState;
    static int boxW;
    static int boxWidth;
    static int boxX;
    static int boxY;
    static boolean buttonHeld;
    static int buttonRowCount;
    static int buttonRowY;
    static boolean buttonsAdded;
    static byte[][] byteGrid;
    static int byteTableCount;
    static byte[][] byteTables;
    static int cameraY;
    static int canvasMaxY;
    static int canvasMinY;
    static int carCount;
    static int carCountMax;
    static int carCountMin;
    static int carFrameBase;
    static int cardAnswerState;
    static int[][] cardPaths;
    static int[][] cardStages;
    static int cargoCountMax;
    static int cargoCountMin;
    static int cargoIcon;
    static PipeTile[] carved;
    static int carvedCount;
    static int cellCount;
    static int cellSize;
    static PipeTile[][] cells;
    static int chaserCount;
    static int choice;
    static int choiceCount;
    static int choiceSelection;
    static int[] choices;
    static int chosenCard;
    static int chosenColumn;
    static int chosenLane;
    static Vector chosenTiles;
    static int chunkCount;
    static int[] chunkTable;
    static boolean cleared;
    static boolean clearingScripts;
    static int clipH;
    static int clipW;
    static int clipX;
    static int clipY;
    static int colorCount;
    static int colorOffset;
    static int comboCount;
    static int comboTotal;
    static int compareMode;
    static int compareTarget;
    static int confirmChoice;
    static int contentHeight;
    static boolean contentVisible;
    static int correctChoice;
    static int correctIndex;
    static int correctOption;
    static int visibleRows;
    static byte countA;
    static int countB;
    static int cruiseSpeed;
    static int textBoxPage;
    static int highestFlyer;
    static int currentGame;
    static int currentLane;
    static int currentLevel;
    static int guideGame;
    static int currentStep;
    static int currentSum;
    static int currentSymbol;
    static int currentTarget;
    static int cursor;
    static int cursorColumn;
    static int cursorRow;
    static int cursorX;
    static int cursorY;
    static int[] dateDigits;
    static int dateField;
    static int decoySlot;
    static boolean delayEnabled;
    static boolean dialogOpen;
    static String dialogText;
    static String[] differences;
    static boolean dirty;
    static int displayedScore;
    static boolean downHeld;
    static long elapsed;
    static int enabledModeCount;
    static int endX;
    static int endY;
    static int endingType;
    static int energy;
    static Vector entities;
    static boolean entryDrawn;
    static int episode;
    static int evenFrame;
    static int exitCount;
    static int[] exitX;
    static int[] exitY;
    static int[] expectedOrder;
    static int expressionOffsetX;
    static String expressionText;
    static int extraPaths;
    static int extraTime;
    static int fadeAlpha;
    static int fadeLevel;
    static int fadeMin;
    static boolean fadeOut;
    static int fadeSteps;
    static boolean failed;
    static int fastCount;
    static int fastSpeed;
    static int feedbackTimer;
    static int finalMax;
    static int finalScore;
    static boolean finished;
    static int firstLevel;
    static boolean fixedShape;
    static boolean flagB;
    static boolean flagE;
    static boolean flashing;
    static boolean shrinking;
    static boolean flipped;
    static int foundCount;
    static int frameCount;
    static long frameTime;
    static long frameTimer;
    static int gameMode;
    static int gameType;
    static int gauge;
    static int goalCount;
    static int goalStep;
    static int goalValue;
    static int goodCount;
    static int[] grades;
    static int graphType;
    static int[][] grid;
    static int gridCols;
    static int gridRows;
    static int[][] gridStages;
    static int halfCell;
    static boolean hidden;
    static int hiddenCard;
    static boolean highlightSelection;
    static int hintState;
    static int hitCount;
    static int hitTotal;
    static int iconOffset;
    static int innerLimit;
    static int inputIndex;
    static int inputLength;
    static boolean inputLocked;
    static int inputMaxLength;
    static int inputMode;
    static int inputTimer;
    static int inputValue;
    static int[] inputValues;
    static int inputY;
    static int[][] flyers;
    static boolean introEnabled;
    static long introStartTime;
    static int introStep;
    static int introTicks;
    static boolean shapeMoving;
    static int itemStyle;
    static int[][] junctions;
    static int keyAux;
    static int keyCount;
    static int keyIcons;
    static int keySize;
    /**
     * With the 18 the keypad layouts add, keys are 35 px apart.
     */
    static int keySpacing = 17;
    static int keyState;
    static int[] keyValues;
    static int keypadOffsetY;
    static int laneCount;
    static int[] laneUsage;
    static int largerSide;
    static int lastCombo;
    static int lastDir;
    static int lastDrawnScore;
    static int lastInput;
    static int lastLevel;
    static int lastLevelId;
    static int lastMode;
    static int lastOpponent;
    static int lastQuizQuestion;
    static int[][] lastShape;
    static int lastSymbol;
    static long lastWordTime;
    static int launchMode;
    static boolean layoutChanged;
    static int layoutIndex;
    static int[] leftCards;
    static int leftPartCount;
    static int[] leftParts;
    static int level;
    static byte[] levelBlob;
    static byte[] levelChunk;
    static int[][] levelEntries;
    static int linesPerPage;
    static boolean listConfirmed;
    static int listOffset;
    static int listPosition;
    static int listScroll;
    static int listSelection;
    static boolean listVisible;
    static int lockState;
    static boolean lowerSpinner;
    static Deck mainDeck;
    static int mapX;
    static int mapY;
    static int markedCount;
    static int matchCount;
    static int matchedCount;
    static int maxLevel;
    static int maxOperand;
    static int maxPerRow;
    static int maxValue;
    static int maxX;
    static int maxY;
    static boolean mazeFirstMove;
    static int mazeHeight;
    static int mazeSpeed;
    static boolean mazeTooStraight;
    static int mazeWidth;
    static long memorizeTime;
    static int[] memoryCounts;
    static int memoryDelay;
    static int[][] memoryGrid;
    static int memoryIndex;
    static int memorySpeed;
    static int[][] memoryStages;
    static boolean menuActive;
    static Object menuBackground;
    static int menuCursor;
    static boolean menuReady;
    static boolean menuReset;
    static int menuVariant;
    static String[] menuWords;
    static int midHeight;
    static int minPerRow;
    static int minValue;
    static int minX;
    static int minY;
    static int missCount;
    static int missTotal;
    static int missingIndex;
    static int missingWord;
    static int mode;
    static int moveDelay;
    static int moveOffset;
    static int movesLeft;
    static boolean needsRedraw;
    static boolean needsRepaint;
    static boolean needsSetup;
    static boolean newRecord;
    static int nextStop;
    static boolean noAnim;
    static int normalCount;
    static int[] numbers;
    static int oddFrame;
    static int oddWord;
    static int offset;
    static Stack operatorStack = new Stack();
    static int opponentLevel;
    static int[] opponents;
    static int optionCount;
    static int optionOffset;
    static int[][] optionStages;
    static int[] optionValues;
    static int[] options;
    static boolean optionsOpen;
    static int outerLimit;
    static Vector outputQueue = new Vector();
    static int pageCount;
    static int pageInterval;
    static int pageSize;
    static int[][] pairStages;
    static boolean pairedOptions;
    static int paletteBase;
    static int paletteShiftCount;
    static int panelOffset;
    static int[] menuParams;
    static int partsMax;
    static int partsMin;
    static int[] path;
    static int pathCount;
    static int[][] pathData;
    static int pathLength;
    static int[] pathStack;
    static int pathStackSize;
    static int[][] pathSteps;
    static int pathSwitches;
    static int[][] patternStages;
    static boolean paused;
    static int answerPoints;
    static String pendingDialog;
    static int pendingInput;
    static String pendingMessage;
    static int pendingSelect;
    static int perfectCount;
    static int phase;
    static int phaseTime;
    static int phaseTimer;
    static int[] pickHistory;
    static int pickIndex;
    static boolean pickNumbers;
    static int pickTarget;
    static int[] picked;
    static int[][] pickedSlots;
    static int[] pickedValues;
    static int[][] pieces;
    static int pipeBoardY;
    static int[][] pipeBoards;
    static int pipeCount;
    static Tile player;
    static int playerLevel;
    static String playerName;
    static int playerX;
    static int playerY;
    static int points;
    static int[][] polyA;
    static int[][] polyB;
    static int poolSize;
    static String popup;
    static int popupTimer;
    static boolean[] pressed = new boolean[3];
    static int pressedKey;
    static int pressedKeys;
    static int prevX;
    static int prevY;
    static String promptText;
    static int promptY;
    static int promptedIndex;
    static int pulse;
    static int pulseDir;
    static int[][] puzzleStages;
    static int raceTime;
    static int radius;
    static boolean randomLevelFlag;
    static int[][] randomStages;
    static int randomSwitches;
    static int range;
    static int rank;
    static int rankPoints;
    static long remainingTime;
    static int repeatCount;
    static int repeatEvery;
    static int result;
    static boolean resultAnimated;
    static int resultAnimation;
    static int resultFrame;
    static int resultIcon;
    static int resultOffsetY;
    static boolean resultShown;
    static int resultTicks;
    static long resultTimer;
    static boolean resumeFlag;
    static boolean returnFromGame;
    static boolean returnToModeMenu;
    static int revealCounter;
    static int revealRow;
    static int revealStep;
    static int rewardTotal;
    static int[] rightCards;
    static int rightPartCount;
    static int[] rightParts;
    static int[][] rotMatrix;
    static int rotateDir;
    static int rotation;
    static int rotationAngle;
    static int roundIndex;
    static int roundNumber;
    static boolean roundOver;
    static int roundRating;
    static int[] roundRatings;
    static int roundResult;
    static byte[] roundResults;
    static int roundScore;
    static int quizQuestion;
    static int roundState;
    static int roundTicks;
    static int roundTime;
    static int[] roundValues;
    static int roundsWon;
    static int rowCount;
    static int rowGap;
    static int rowLength;
    static int savedPage;
    static int savedStyle;
    static int scoreMode;
    static int[] scores;
    static Object screen14Images;
    static Object screen14Text;
    static Object screen15Data;
    static Object screen16Data;
    static Object screen18Data;
    static Object screen19Frames;
    static Object screen19Images;
    static Object screen19Layout;
    static Object screen19Text;
    static Object screen19Values;
    static Object screen21Frames;
    static Object screen21Images;
    static Object screen21Layout;
    static Object screen21Text;
    static Object screen22Images;
    static Object screen22Layout;
    static Object screen23Frames;
    static Object screen23Images;
    static Object screen23Layout;
    static Object screen26Data;
    static Object screen27Frames;
    static Object screen27Images;
    static Object screen27Layout;
    static Object screen28Data;
    static Object screen29Frames;
    static Object screen29Images;
    static Object screen29Layout;
    static Object screen29Text;
    static Object screen29Values;
    static Object screen30Frames;
    static Object screen30Images;
    static Object screen30Layout;
    static Object screen32Frames;
    static Object screen32Images;
    static Object screen32Layout;
    static Object screen32Text;
    static Object screen33Frames;
    static Object screen33Images;
    static Object screen33Layout;
    static Object screen34Frames;
    static Object screen34Images;
    static Object screen34Layout;
    static Object screen34Text;
    static Object screen34Values;
    static Object screen35Images;
    static Object screen35Layout;
    static Object screen37Frames;
    static Object screen37Images;
    static Object screen37Layout;
    static Object screen37Text;
    static Object screen38Data;
    static Object screen39Frames;
    static Object screen39Images;
    static Object screen39Layout;
    static Object screen39Text;
    static Object screen62Data;
    static Object screen63Frames;
    static Object screen63Images;
    static Object screen63Layout;
    static Object screen64Images;
    static Object screen64Layout;
    static int screenOffsetX;
    static int[] screenParams = new int[4];
    static long screenStartTime;
    static int scriptCount = 1;
    static int scriptCursor;
    static boolean[] scriptEnabled;
    static int scriptStep;
    static int scroll;
    static int scrollBase;
    static int scrollDir;
    static int scrollOffset;
    static int scrollSpeed;
    static long scrollTimer;
    static int secondaryFade;
    static int segmentCount;
    static int[][] segments;
    static int selectedIndex;
    static int selectedItem;
    static int selectedLetter;
    static int selectedOption;
    static int selectedSlot;
    static int dialogMessage;
    static int selection;
    static boolean selectionHidden;
    static int selectorBase;
    static int[] sequence;
    static int sequenceMax;
    static int sequenceMin;
    static int sequencePos;
    static int sequencePosition;
    static int[][] sequenceStages;
    static int sequenceTime;
    static boolean sequentialMode;
    static int sessionScore;
    static int settingChoice;
    static boolean settingsChanged;
    static int settleTimer;
    static int shapeAngle;
    static byte[] shapeBytes;
    static int shapeCount;
    static byte[] shapeData;
    static int shapeDepth;
    static int shapeDx;
    static int shapeDy;
    static int shapeHeight;
    static int shapeKinds;
    static int shapeLevel;
    static int[] shapeOffsets;
    static int shapeStroke;
    static int shapeWidth;
    static int shapeX;
    static int shapeY;
    static Object sharedListData;
    static Object sharedPanelImages;
    static Object sharedPanelLayout;
    static long sheet;
    static boolean showAnswer;
    static boolean showParity;
    static boolean showPointer;
    static boolean showResults;
    static int showTime;
    static boolean showTotal;
    static boolean showUnlock;
    static int shownLevel;
    static int[] shownWords;
    static int lastRoundResult;
    static int simonDelay;
    static Tile[] simonPads;
    static int[] skillLevels;
    static boolean skipInput;
    static boolean skipMusicOnce;
    static int slideY;
    static int slotCount;
    static Deck slotDeck;
    static int[] slotFade;
    static int[] slotFadeTimer;
    static int[] slotOrder;
    static int[] slots;
    static int slowCount;
    static int slowSpeed;
    static int solution;
    static String solutionText;
    static int sortRule;
    static int[][] sortStages;
    static int[] sortValues;
    static int soundSetting;
    static int span;
    static int spawnDelay;
    static int spinFrame;
    static int spinSpeed;
    static int spinStep;
    static int stage;
    static int stageId;
    static int stageIndex;
    static int stageSize;
    static boolean stageSolved;
    static int stageVariant;
    static int startDay;
    static int startEntry;
    static int startMode;
    static int startMonth;
    static int startSpeed;
    static int startSymbol;
    static long startTime;
    static int startX;
    static int startY;
    static int startYear;
    static String[][] statLines;
    static int statPage;
    static int statPageCount;
    static int stateIndex;
    static int statsPage;
    static int step;
    static int stepCount;
    static int stepDelay;
    static int stopIndex;
    static int stopY;
    static int streak;
    static int rightAnswers;
    static int wrongAnswers;
    static int subMode;
    static int summaryDuration;
    static int summaryFrame;
    static int summaryPhase;
    static int summarySpeed;
    static int summaryStep;
    static int swapCount;
    static int switchCount;
    static int[] switches;
    static int symbolCount;
    static int symbolRowY;
    static int[] symbols;
    static int tabIndex;
    static int tabMode;
    static int tabScroll;
    static int targetCar;
    static int targetColor;
    static int targetCount;
    static int targetIndex;
    static int targetLane;
    static int targetLevel;
    static int[] targetOrder;
    static int targetPiece;
    static byte targetRadius;
    static int targetSlot;
    static int targetStroke;
    static int targetSum;
    static int targetSymbol;
    static int targetValue;
    static int targetX;
    static int targetY;
    static int targetsToPass;
    static int termCount;
    static Vector terms;
    static String text;
    static int textAmount;
    static boolean textAsItem;
    static int textBase;
    static String textCache;
    static int textCursor;
    static int textFlags;
    static int textId;
    static int textLen;
    static int textMargin;
    static int textOffset;
    static int textPage;
    static int textPerPage;
    static int textProgress;
    static int textScroll;
    static int theme;
    static int tileSet;
    static int[] tileStates;
    static int[] tileTimers;
    static int tileVariants;
    static boolean bonusFlag;
    static int chosenAnswer;
    static int correctValue;
    static int wrongValue;
    static int counterValue;
    // Quiz (roundState): 1 the question waits for the answer (57), 2 the answer is shown (58).
    static int quizAnswered = 1;
    static int quizChecked = 2;
    static int demoTimer;
    static int dialogType;
    static boolean dialogOverGame;
    static boolean highlightText;
    static int introAnim;
    static boolean mainMenuFocused;
    static boolean menuDefaultsApplied;
    static boolean moveGlow;
    static boolean raised;
    static boolean slotsDemo;
    static boolean overlayMode;
    static int pictureX;
    static int pieceX;
    static int stackTop;
    static int scaleSpacing;
    static int scaleTilt;
    static int scaleX;
    static int scaleY;
    static String scoreText;
    static int sequenceIndex;
    static int unlockCount;
    static int[] unlockedItems;
    static int[] unlockedWorlds;
    static Tile[][] tiles;
    static int[][][] pathBoard;
    static boolean[] mapFlags = new boolean[68];
    static int[] flagWords = new int[8];
    static int lastShapeIndex;
    static int tilt;
    static int timeElapsed;
    static int timeGrade;
    static long timeLeft;
    static int timeLimit;
    static int timeSeconds;
    static boolean timeUp;
    static boolean titleShown;
    static int[][] topCards;
    static boolean touchDown;
    static boolean touchHeld;
    static boolean touchLeft;
    static boolean touchRight;
    static boolean touchUp;
    static boolean transitionDone;
    static int transitionTimer;
    static int triangleCount;
    static int[][] triangles;
    static int tutorialPage;
    /**
     * 1.0 in 16.16 fixed point.
     */
    static int unitScale = 65536;
    static boolean upHeld;
    static int[] usedOptions;
    static int[] usedPool;
    static int[] usedSlots;
    static int[] usedWords;
    static int valueCount;
    static int variant;
    static int[] variantTypes;
    static int[][] variants;
    static boolean versusMode;
    static int vertexCount;
    static boolean vertical;
    static int[] vertices;
    static int viewHalf;
    static int viewRange;
    static int viewSize;
    static int viewSpeed;
    static int viewType;
    static int viewX;
    static int viewY;
    static int visibleSteps;
    static int waitTime;
    static int wordCount;
    static int wordDelay;
    static int wordGroup;
    static int[][] wordLayout;
    static int[][] wordStages;
    static int[][] wordStyles;
    static int[] words;
    static int[] worldScores;
    static int worstTime;
    static int worstTimeGame;
    static boolean wrapping;
    static int wrongIndex;

    public GameState() {
        // Full-screen mode is set before anything reads the canvas size.
        setFullScreenMode(true);
        graphics = null;
        try {
            // The pack's first three entries are the resource table, the condition data and the
            // flag masks.
            Rng.openPack("/0");
            resourceTable = Rng.readEntry(0);
            conditionData = Rng.readEntry(1);
            byte[] masks = Rng.readEntry(2);
            Rng.closePack();
            // Four bytes a mask: 20 bytes give 5 masks, and a trailing partial int is not read.
            flagMasks = new int[masks.length / 4];
            Rng.setData(masks);
            for (int i = 0; i < flagMasks.length; i++) {
                flagMasks[i] = Rng.readInt();
            }
            // The texts and the loading screen's painters are there before the loader draws.
            GameLogic.loadResource(0);
            GameLogic.loadResource(1);
            GameLogic.loadResource(13);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The save record is read before the first screen is set.
        loadSettings();
        launchMode = 1;
        scriptStep = -1;
        // Screen 0 is the loader. setScreen only posts it, so it is entered at the first frame of
        // run().
        setScreen(0);
    }

    // ---- the main loop ---------------------------------------------------------------------------

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Input is latched first and the pending switch applied next, so the update below
            // always runs on the screen that is now current.
            latchInput();
            if (pendingScreen >= 0) {
                switchScreen();
            }
            update();
            repaint();
            serviceRepaints();
            frameCounter++;
            // Frames on the current screen: getTick reads it and switchScreen sets it back to 0.
            stateTimers[stateIndex]++;
            long spent = System.currentTimeMillis() - start;
            try {
                // A frame is aimed at 50 ms: work that took 30 ms leaves a 20 ms sleep. At least 1
                // ms is slept even when the frame overran, so other threads get the processor.
                Thread.sleep(Math.max(1, 50 - spent));
            } catch (InterruptedException e) {
            }
            // The cap of 200 ms keeps a stall (a call, a slow load) from moving the ms-based
            // phases by more than four frames' worth.
            frameDelta = Math.min(200, System.currentTimeMillis() - start);
        }
    }

    /** Applies the pending switch: the leave handler may choose another target. */
    static void switchScreen() {
        int target = pendingScreen;
        // Cleared before the leave handler runs, so a setScreen inside the handler is seen below
        // as its choice of target.
        pendingScreen = -1;
        // The leave handler reads previousScreen as the screen being left; screenId still names it
        // as well.
        previousScreen = screenId;
        leaveScreen(target);
        if (pendingScreen >= 0) {
            target = pendingScreen;
            pendingScreen = -1;
        }
        screenId = target;
        // The tick restarts for the entered screen, so getTick() == 0 marks its first update.
        stateTimers[stateIndex] = 0;
        enterTarget();
    }

    /** The current screen's per-frame work. */
    static void update() {
        // A fade runs toward 0 from either end: 100 when a loader opens, -10 to restart a fade-in.
        if (fadeLevel > 0) {
            // From 100 the fade ends in 10 frames; from -10 it counts up to 0 in 10 frames.
            fadeLevel = Math.max(0, fadeLevel - 10);
        } else if (fadeLevel < 0) {
            fadeLevel++;
        }
        // A pause opened this frame skips the screen's update, so the key that opened it is not
        // also taken by the game.
        if (checkPause()) {
            return;
        }
        switch (screenId) {
            case 0:
                GameScreens.loadResources();
                if (scriptStep == -2) {
                    // loadResources has run every enabled row: leaving 0 picks the next screen.
                    setScreen(0);
                }
                break;
            case 7:
                GameScreens.updateInput();
                break;
            case 14:
                GameScreens.updateTargetGame();
                break;
            case 15:
                GameScreens.updateMemoryGame();
                break;
            case 18:
                GameScreens.updateBlockCount();
                break;
            case 19:
                GameScreens.updateSortGame();
                break;
            case 21:
                Minigames.updateState();
                break;
            case 24:
                GameLogic.updateChainReaction();
                break;
            case 36:
                PuzzleScreens.updatePuzzle();
                break;
            case 38:
                PuzzleScreens.updateMapSelect();
                break;
            case 39:
                PuzzleScreens.updatePairPick();
                break;
            case 63:
                GameLogic.updateHighFlyer();
                break;
            case 65:
                GameLogic.updateArrowPath();
                break;
            case 67:
                GameLogic.updateAfterGameMenu();
                break;
            // menus, game flow, pause, exit
            case 1:
            case 66:
            case 3:
                updateIntro();
                break;
            case 2:
                updateMainMenu();
                break;
            case 41:
                updateModeMenu();
                break;
            case 5:
                updateCategoryMenu();
                break;
            case 4:
            case 42:
            case 43:
                updateGameList();
                break;
            case 6:
                updateGameMenu();
                break;
            case 60:
                updateTitleCard();
                break;
            case 10:
                updateInstructions();
                break;
            case 11:
                updateFeedback();
                break;
            case 12:
                updateTimeUp();
                break;
            case 25:
                updateResult();
                break;
            case 13:
                updatePause();
                break;
            case 52:
                updateTips();
                break;
            case 40:
                updateDialog();
                break;
            case 53:
                updateMessage();
                break;
            case 72:
                updateExit();
                break;

            // minigames I
            case 8:
                updateColourBoard();
                break;
            case 16:
                updateSymbolCount();
                break;
            case 17:
                updateSpotlight();
                break;

            // minigames II
            case 20:
                updateCargoTrain();
                break;
            case 22:
                updatePadSequence();
                break;
            case 23:
                updateNumberSequence();
                break;
            case 26:
                updatePipeMatch();
                break;
            case 27:
                updateWordMemory();
                break;
            case 28:
                updateTileMemory();
                break;

            // minigames III
            case 29:
                updateTriangles();
                break;
            case 30:
                updateCards();
                break;
            case 32:
                steerMaze();
                break;
            case 33:
                updatePieces();
                break;
            case 34:
                updateOddWord();
                break;
            case 35:
                updateAnagram();
                break;

            // minigames IV
            case 9:
                updateSumGame();
                break;
            case 37:
                updateShapeFit();
                break;

            case 62:
                updateTiltMaze();
                break;
            case 64:
                updateBalance();
                break;

            // tests, records, statistics
            case 44:
                updateTestTotal();
                break;
            case 45:
                updateTestResult();
                break;
            case 46:
                updateRecordsMenu();
                break;
            case 47:
                updateRatingPage();
                break;
            case 48:
                updateStatistics();
                break;
            case 49:
                updateGraphs();
                break;
            case 59:
                updateUnlockMessage();
                break;

            // options, profile, quiz, help
            case 50:
                updateOptionsScreen();
                break;
            case 51:
                updateSoundOptionsScreen();
                break;
            case 54:
                updateNameScreen();
                break;
            case 55:
                updatePictureScreen();
                break;
            case 56:
                updateDateScreen();
                break;
            case 57:
                updateQuizQuestion();
                break;
            case 58:
                updateQuizAnswer();
                break;
            case 68:
                updateTextPages(HELP_TEXT, HELP_PAGES, 70);
                break;
            case 69:
                updateTextPages(ABOUT_TEXT, ABOUT_PAGES, 50);
                break;
            case 70:
                updateSoundQuestion();
                break;
            case 71:
                updateLanguage();
                break;

        }
    }

    /** The loader has run every row: the next frame leaves screen 0. */
    static void reset() {
        // -2 is the value screen 0's update checks before it leaves.
        scriptStep = -2;
    }

    /** Picks the row of the current game's level table: the player's skill, within the table. */
    static void pickStage(int count) {
        // In a test (gameMode 1) the level is targetLevel; otherwise skill / 10, so a skill of 457
        // picks row 45, then clamped to 0..count - 1.
        level = gameMode == 1 ? targetLevel : skillLevels[currentGame] / 10;
        if (level > count - 1) {
            level = count - 1;
        }
        if (level < 0) {
            level = 0;
        }
        lastLevel = level;
        result = 0;
    }

    /** Starts the round clock (timer 0) for timeLimit. */
    static void startTimer() {
        startTimer(0, timeLimit);
    }

    /** Leaving the title: the menus are loaded next. */
    static void prepareRetry() {
        launchMode = 2;
    }

    /** Goes on to the loader, which then opens the menus. */
    static void startLevel(int n, boolean resume) {
        setScreen(0);
    }

    protected void paint(Graphics g) {
        graphics = g;
        // The clip is reset to the whole 240 x 320 screen at every paint, so a clip set during the
        // last paint (setViewport, fillBlended's callers) does not cut this one.
        resetClip();
        // Nothing is drawn before the first screen has been entered.
        if (screenId >= 0) {
            GameLogic.drawScreen();
        }
    }

    // ---- screen switching ------------------------------------------------------------------------

    /** Switches to screen n at the next frame boundary. */
    static void setScreen(int n) {
        // A later call in the same frame replaces an earlier one; only the last target is entered.
        pendingScreen = n;
    }

    /** Switches to screen n at the boundary after the next one. */
    static void postDelayed(int n) {
        delayedScreen = n;
    }

    /** Opens screen n, keeping the current one on the stack for closeMenu. */
    static void openScreen(int n) {
        if (stateDepth < stateStack.length) {
            // With a switch already pending, its target is pushed instead of the current screen,
            // so Back returns to where the player was going. A full stack drops the push, but the
            // switch still happens.
            stateStack[stateDepth++] = pendingScreen >= 0 ? pendingScreen : screenId;
        }
        setScreen(n);
    }

    /** Opens each screen of a path, so that Back walks the path back. */
    static void openMenuPath(int[] path) {
        // The stack is replaced, not added to: path {2, 46, 49} leaves 2 and 46 on it and switches
        // to 49. The path needs at least one element.
        stateDepth = 0;
        for (int i = 0; i < path.length - 1; i++) {
            stateStack[stateDepth++] = path[i];
        }
        setScreen(path[path.length - 1]);
    }

    /** Back: returns to the screen below on the stack. */
    static void closeMenu() {
        // With an empty stack Back does nothing.
        if (stateDepth > 0) {
            setScreen(stateStack[--stateDepth]);
        }
    }

    // ---- input ---------------------------------------------------------------------------------------

    static void latchInput() {
        // heldFrames restarts at 0 when no key is down or a new press arrived, so repeats time
        // from the latest press.
        heldFrames = keysDown == 0 || keysLatched != 0 ? 0 : heldFrames + 1;
        keysPressed = keysLatched;
        keysLatched = 0;
        keysReleased = keysReleasedLatched;
        keysReleasedLatched = 0;
        // One tap shows twice: touchedButton is set on the press frame with touchReleased false,
        // and again on the release frame with touchReleased true.
        touchedButton = pointerButton;
        touchReleased = pointerUp;
        pointerButton = null;
        pointerUp = false;
        // A delayed switch waits while another one is pending.
        if (delayedScreen >= 0 && pendingScreen < 0) {
            pendingScreen = delayedScreen;
            delayedScreen = -1;
        }
    }

    static int keyBit(int keyCode, int action) {
        // Digit keys get 32 << digit: '0' 32, '5' 1024, '9' 16384. The masks the screens test
        // follow from this: 130 = up | 2, 8200 = down | 8, 516 = left | 4, 2049 = right | 6, 1040
        // = fire | 5, 263184 = fire | 5 | the 262144 soft key.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 32 << (keyCode - KEY_NUM0);
        }
        // Code-based bits come first: for these codes the game action is never consulted.
        switch (keyCode) {
            case KEY_STAR:
                return 32768;
            case KEY_POUND:
                return 65536;
            // 262144 is the key checkPause pauses on and 263184 includes for confirming; 131072 is
            // the one runMenu and isBackPressed take as Back.
            case -6:
            case -21:
                return 262144;
            case -7:
            case -22:
            case -8:
                return 131072;
        }
        switch (action) {
            case RIGHT:
                return 1;
            case UP:
                return 2;
            case LEFT:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
        }
        // Any other key sets no bit, so it counts as neither pressed nor held.
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        // getGameAction may throw for a code it does not know; action then stays 0 and only the
        // code-based bits apply.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        int bit = keyBit(keyCode, action);
        keysDown |= bit;
        // keysDown serves the held-key checks; keysLatched makes sure the press is seen once even
        // if the key is up again before the next frame.
        keysLatched |= bit;
        lastKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        int bit = keyBit(keyCode, action);
        keysDown &= ~bit;
        keysReleasedLatched |= bit;
    }

    protected void pointerPressed(int x, int y) {
        // Searched from the last added button back, so a button added later lies over an earlier
        // one. This is why the full-screen 201 areas are inserted at index 0: they lie under every
        // other button.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            TouchEvent b = (TouchEvent) buttons.elementAt(i);
            if (x >= b.x && y >= b.y && x < b.x + b.width && y < b.y + b.height) {
                // The press is reported at once and remembered for the release.
                pointerButton = b;
                pressedButtonHeld = b;
                return;
            }
        }
        // A press outside every button forgets a remembered one.
        pressedButtonHeld = null;
    }

    protected void pointerReleased(int x, int y) {
        TouchEvent b = pressedButtonHeld;
        pressedButtonHeld = null;
        // A release counts only on the rectangle where the press began; sliding off the button and
        // letting go reports nothing.
        if (b != null && x >= b.x && y >= b.y && x < b.x + b.width && y < b.y + b.height) {
            pointerButton = b;
            pointerUp = true;
        }
    }

    static TouchEvent pressedButtonHeld;

    /** True when a key of the mask was pressed this frame. */
    static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /** True on the frame a key of the mask goes down, then every third frame after a short delay. */
    static boolean isKeyHeld(int mask) {
        // Repeats come at heldFrames 9, 12, 15 ...: about 450 ms after the press, then every 150
        // ms at 50 ms frames.
        return (keysPressed & mask) != 0
                || (keysDown & mask) != 0 && heldFrames > 8 && heldFrames % 3 == 0;
    }

    static void clearKeys() {
        // With keysDown cleared, a key still held stops repeating until it goes down again.
        keysDown = 0;
        keysPressed = 0;
        keysLatched = 0;
        keysReleased = 0;
    }

    /** Registers a touch rectangle; a tap on it hands its id to the screen. */
    static void addButton(int x, int y, int w, int h, int id, boolean onPress) {
        // Buttons stay until clearButtons; a screen that lays out again clears first, or its rows
        // pile up.
        buttons.addElement(new TouchEvent(x, y, w, h, id, onPress));
    }

    static void clearButtons() {
        // Also drops the tap already latched for this frame.
        buttons.removeAllElements();
        touchedButton = null;
        pointerButton = null;
        touchReleased = false;
    }

    // ---- text ------------------------------------------------------------------------------------------

    static String getText(int id) {
        // Out of range or missing ids give "", so a draw of an unknown id shows nothing.
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    static String replaceText(String text, String tag, String value) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        // Every occurrence, left to right. The scan resumes after the tag in the source, so a
        // value containing the tag is not replaced again: replaceText("[V] pts", "[V]", "12")
        // gives "12 pts". The tag must not be empty, as an empty tag matches at from every time.
        while ((at = text.indexOf(tag, from)) >= 0) {
            out.append(text.substring(from, at)).append(value);
            from = at + tag.length();
        }
        return out.append(text.substring(from)).toString();
    }

    static Font fontOf(int flags) {
        // Bits 12..15: 0 small plain, 1 and 4 medium bold, 5 large plain, others medium plain.
        // 0x1010 is font 1, 0x5010 font 5.
        int font = (flags >> 12) & 15;
        return Font.getFont(Font.FACE_PROPORTIONAL, font == 1 || font == 4 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                font == 5 ? Font.SIZE_LARGE : font == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    /** Width of the text in the font of the flags; '|n' colour switches take no room. */
    static int measureText(String text, int flags) {
        return fontOf(flags).stringWidth(stripTags(text));
    }

    static String stripTags(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '|' and the character after it are dropped; a '|' at the very end is kept as text.
            if (c == '|' && i + 1 < text.length()) {
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Splits the text into lines of at most width pixels; '^' breaks a line. */
    static Vector wrapText(String text, int flags, int width) {
        Vector lines = new Vector();
        Font font = fontOf(flags);
        int start = 0;
        // <= so that text ending in '^' yields a last, empty line.
        while (start <= text.length()) {
            int brk = text.indexOf('^', start);
            String para = brk < 0 ? text.substring(start) : text.substring(start, brk);
            String line = "";
            int pos = 0;
            while (pos < para.length()) {
                int space = para.indexOf(' ', pos);
                // A word keeps its trailing space; the trim on output removes it.
                String word = space < 0 ? para.substring(pos) : para.substring(pos, space + 1);
                // A line breaks only when it already holds text, so a single word wider than width
                // stays unbroken on a line of its own. A width of 0 or less turns wrapping off.
                if (width > 0 && line.length() > 0 && font.stringWidth(stripTags(line + word).trim()) > width) {
                    lines.addElement(line.trim());
                    line = "";
                }
                line += word;
                pos += word.length();
            }
            // Empty text still gives one empty line, so measureText reports one line height.
            lines.addElement(line.trim());
            if (brk < 0) {
                break;
            }
            start = brk + 1;
        }
        return lines;
    }

    /** Height of the text wrapped to width. */
    static int measureText(String text, int flags, int width) {
        return wrapText(text, flags, width).size() * fontOf(flags).getHeight();
    }

    /**
     * Draws text: flags bits 12..15 pick the font, the low nibble the colour, 0x10 centres and
     * 0x20 right-aligns on x; a width above 0 wraps the text to it.
     */
    static void drawText(String text, int x, int y, int flags, int width) {
        if (text == null) {
            return;
        }
        Font font = fontOf(flags);
        Vector lines = wrapText(text, flags, width);
        int lineHeight = font.getHeight();
        // textWidth and contentHeight describe every line, drawn or not.
        textWidth = 0;
        // The height of the last text drawn (or measured): 59 sizes its shaded box from it.
        contentHeight = lines.size() * lineHeight;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int w = font.stringWidth(stripTags(line));
            textWidth = Math.max(textWidth, w);
            // Hidden, clipped and paint-less calls still measure, so drawText can be used to
            // measure alone.
            if (!textVisible || graphics == null || i < clipStart || i > clipEnd) {
                continue;
            }
            int lx = (flags & 0x10) != 0 ? x - w / 2 : (flags & 0x20) != 0 ? x - w : x;
            // Each line starts again in the flags' colour: a '|n' switch does not carry over a
            // wrap.
            int colour = flags & 15;
            graphics.setFont(font);
            for (int c = 0; c < line.length(); c++) {
                char ch = line.charAt(c);
                if (ch == '|' && c + 1 < line.length()) {
                    // A non-digit after '|' gives -1 & 15 = 15, and 15 % 10 picks colour 5.
                    colour = Character.digit(line.charAt(++c), 10) & 15;
                    continue;
                }
                graphics.setColor(textColors[colour % textColors.length]);
                // Characters are drawn one by one so the colour can change mid-line; x advances by
                // each character's width.
                graphics.drawChar(ch, lx, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                lx += font.charWidth(ch);
            }
        }
    }

    // ---- drawing -------------------------------------------------------------------------------------

    static void resetClip() {
        if (graphics != null) {
            graphics.setClip(0, 0, 240, 320);
        }
    }

    static void fillBox(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb & 0xFFFFFF);
        g.fillRect(x, y, w, h);
    }

    /** Draws frame `frame` of painter id at (x, y). */
    static void drawSprite(int id, int frame, int x, int y) {
        // A painter slot not loaded draws nothing.
        if (sprites[id] != null) {
            sprites[id].drawFrame(graphics, frame, x, y, 0);
        }
    }

    /** Draws animation `anim` of painter id at tick `time`. */
    static void drawSprite(int id, int anim, long time, int x, int y) {
        if (sprites[id] != null) {
            sprites[id].drawAnimationFrame(graphics, anim, (int) time, x, y, 0);
        }
    }

    /** Frames since the current screen was entered. */
    static int getTick() {
        return stateTimers[stateIndex];
    }

    static void resetAnimation() {
        stateTimers[stateIndex] = 0;
    }

    // ---- timers --------------------------------------------------------------------------------------

    static void startTimer(int i, int ms) {
        timerStart[i] = System.currentTimeMillis();
        timerLength[i] = ms;
    }

    static long getTimerElapsed(int i) {
        return System.currentTimeMillis() - timerStart[i];
    }

    /** Milliseconds left of timer i, down to 0. */
    static long timerValue(int i) {
        // Floored at 0: a timer that ran out reads 0, never negative.
        return Math.max(0, timerLength[i] - getTimerElapsed(i));
    }

    static boolean isTimerDone(int i) {
        return getTimerElapsed(i) >= timerLength[i];
    }

    static void resetTimers() {
        for (int i = 0; i < timerStart.length; i++) {
            timerStart[i] = System.currentTimeMillis();
            // A length of 0 makes every timer count as done at once.
            timerLength[i] = 0;
        }
    }

    // ---- sound: a device; the calls keep the state the game reads and play nothing ---------------

    static void playTrack(int track, int loops) {
        // The loop count is not kept; with music off the track is recorded as -1.
        currentMusic = musicEnabled ? track : -1;
    }

    static void playSound(int id) {
        if (effectsEnabled) {
            // With effects off currentSound keeps its previous value.
            currentSound = id;
        }
    }

    static void stopSound() {
        currentMusic = -1;
        currentSound = -1;
    }

    // ---- saved data (an RMS record store) ---------------------------------------------------------------

    static final String STORE = "GloftBRC3";

    static void writeSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record ids start at 1 in a record store, so the first record added is the one later
            // set and read as 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed write is printed and dropped; saveData in memory is unchanged.
            e.printStackTrace();
        }
    }

    static void readSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                // A shorter record leaves the rest of saveData as it was; a longer one is cut at
                // 700 bytes.
                System.arraycopy(data, 0, saveData, 0, Math.min(data.length, saveData.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- drawing helpers of the screen draws ---------------------------------------------------------

    static void fillScreen(int rgb) {
        fillBox(graphics, 0, 0, 240, 320, rgb);
    }

    static void strokeRect(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb & 0xFFFFFF);
        // drawRect covers w + 1 pixels, so w - 1 makes the outline exactly w x h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A translucent band: the top byte of argb is its opacity (0: only a frame of the colour). */
    static void shadeRect(int x, int y, int w, int h, int argb) {
        if ((argb >>> 24) == 0) {
            // A colour without alpha is a light shade of it over the screen (59's unlock box, under
            // white text). The emulator's drawRGB does not blend, so the box is drawn as its frame.
            graphics.setColor(argb);
            graphics.drawRect(x, y, w - 1, h - 1);
        } else {
            fillBlended(graphics, x, y, w, h, argb);
        }
    }

    /** Dims the screen drawn so far, under the loading bar of a game. */
    static void clearScreen() {
        // Alpha 0x80 lays half-opaque black over what is drawn.
        fillBlended(graphics, 0, 0, 240, 320, 0x80000000);
    }

    /** Counts the frames of the result animations. */
    static void tickAnim() {
        resultTimer++;
    }

    /** The soft-key row of a list menu: OK on the left. */
    static void drawMenuFooter() {
        drawSoftKeys(407, -1);
    }

    /** The score line of a result panel at y, in the colour slot. */
    static void drawPanelText(boolean left, int y, int colour) {
        // Left panels are left-aligned at x 10, the other one centred on 120.
        drawText(replaceText(getText(1502), "[V]", "" + Minigames.computeTotal()), left ? 10 : 120,
                y, left ? 0x1000 | colour : 0x1010 | colour, 0);
    }

    /** The walls of the switching maze, one line per closed side of each cell. */
    static void drawMazeWalls() {
        // The shift binds looser than the minus: 6 cells of 30 px give (240 - 180) >> 1 = 30. The
        // top adds 12 to the same centring on 320.
        int left = 240 - mazeWidth * cellSize >> 1;
        int top = 12 + (320 - mazeHeight * cellSize >> 1);
        graphics.setColor(0xFFFFFF);
        for (int x = 0; x < mazeWidth; x++) {
            for (int y = 0; y < mazeHeight; y++) {
                int px = left + x * cellSize;
                int py = top + y * cellSize;
                int[] sides = cells[x][y].sides;
                // Sides 0 left, 1 top, 2 right, 3 bottom; a wall shared by two cells is drawn from
                // each cell that marks it.
                if (sides[0] == 1) graphics.drawLine(px, py, px, py + cellSize);
                if (sides[1] == 1) graphics.drawLine(px, py, px + cellSize, py);
                if (sides[2] == 1) graphics.drawLine(px + cellSize, py, px + cellSize, py + cellSize);
                if (sides[3] == 1) graphics.drawLine(px, py + cellSize, px + cellSize, py + cellSize);
            }
        }
    }

    /**
     * Lane map (screen 38): draws the lanes (map y 0..160 at screen y 50..210) with their rungs,
     * the marker at (mapX, mapY) and a frame round the chosen lane's end in the option row, and
     * puts the marker sprite where the marker is. The cells keep initMap's scaleSpacing.
     */
    static void drawLaneMap() {
        scaleX = mapX;
        scaleY = mapY;
        scaleTilt = 0;
        graphics.setColor(0);
        for (int i = 0; i < optionCount; i++) {
            // Lanes are 3 px wide, centred on laneX, 161 rows: map y 0..160 at screen y 50..210.
            graphics.fillRect(laneX(i) - 1, 50, 3, 161);
        }
        for (int i = 0; i < junctions.length; i++) {
            // Rungs are 3 px thick, centred at screen y 50 + map y, and run from lane A's centre
            // to lane B's; initMap always makes B the lane to the right of A.
            graphics.fillRect(laneX(junctions[i][1]), 49 + junctions[i][0], laneX(junctions[i][2]) - laneX(junctions[i][1]), 3);
        }
        graphics.setColor(0xD02020);
        // A 12 px disc centred on (mapX, 50 + mapY).
        graphics.fillArc(mapX - 6, 44 + mapY, 12, 12, 0, 360);
        // Two rectangles 1 px apart make a 2 px frame.
        graphics.drawRect(laneX(selectedOption) - scaleSpacing / 2 + 2, slideY - 18, scaleSpacing - 4, 36);
        graphics.drawRect(laneX(selectedOption) - scaleSpacing / 2 + 1, slideY - 19, scaleSpacing - 2, 38);
    }

    /** The yes/no choice of the dialog, the chosen one marked. */
    static void drawYesNo(int x, int y, int colour) {
        // Yes (409) on top is confirmChoice 1, No (412) 40 px below is 0.
        drawText((confirmChoice == 1 ? "> " : "") + getText(409), x, y, 0x1010 | colour, 0);
        drawText((confirmChoice == 0 ? "> " : "") + getText(412), x, y + 40, 0x1010 | colour, 0);
    }

    /** The parts on one pan of the balance: 6 ints a part, [0] size, [1] x, [2] y. */
    static void drawPair(int[] parts, int count) {
        for (int i = 0; i < count; i++) {
            // Size id 0 is 6 px, id 4 is 22 px; the box stands on the part's y, centred on its x.
            int size = 6 + parts[i * 6] * 4;
            fillBox(graphics, parts[i * 6 + 1] - size / 2, parts[i * 6 + 2] - size, size, size, 0xC08040);
        }
    }

    /** A touch feedback flash over the tapped item: blank art, nothing to show. */
    static void spawnEffect(int x2, int y2, int w, int h, int id) {
    }

    /** Screen 68, the help after a new profile: "How to play" pages in the mascot's bubble. */
    static void drawHelpScreen() {
        drawTextPages(48, HELP_PAGES);
    }

    /** Screen 69, options item 4: the "About" pages in the mascot's bubble. */
    static void drawAboutScreen() {
        drawTextPages(53, ABOUT_PAGES);
    }

    /** Screen 70: the sound question, Yes (left soft key) or No (right soft key). */
    static void drawSoundScreen() {
        GameLogic.drawGradientBackground(0);
        GameScreens.drawCardHeader(false, 45, 0);
        drawText(getText(SOUND_QUESTION), 120, 120, 0x1010, 220);
        drawSoftKeys(409, 412);
    }

    /** Screen 71: the language of the texts (the one this build has), OK to go on. */
    static void drawLanguageScreen() {
        GameLogic.drawGradientBackground(0);
        GameScreens.drawCardHeader(false, LANGUAGE_TITLE, 0);
        fillRoundBox(46, 133, 148, 34, fieldColors[1]);
        // A top of 150 minus half a line centres the text in the box 133..167.
        drawText(getText(LANGUAGE_TITLE + 1), 120, 150 - fontOf(0x1000).getHeight() / 2, 0x1011, 0);
        drawSoftKeys(407, -1);
    }

    static void drawExitScreen() {
        fillScreen(0);
        drawText(getText(413), 120, 150, 0x1010, 220);
    }

    /** The game's background; the game is drawn once its banner has been shown. */
    static void showStageMessage() {
        GameLogic.drawStageBackground();
        // After 5 frames, about 250 ms.
        if (!contentVisible && stateTimers[stateIndex] > 5) {
            contentVisible = true;
        }
    }

    // ---- saved data: layout, loading, saving ------------------------------------------------------
    //
    // saveData (one RMS record, see writeSave/readSave). Offsets read or written by the screens:
    //   3..82 8 x 5 s16 category scores per standard test (count 83); 84/85 counts of the
    //   test A / test B histories 94..101 / 86..93; 312..316 the session's games; 327/328/329
    //   standard / A / B tests done; 382 choice, 383..392 birth date; 394 flag bits; 395..397 last
    //   session scores; 400..402 best game; 403 best total / 5; 404 + 3 * entry + variant best
    //   rank (7 = none); 509/513/517 ints total time / rounds played / rounds won;
    //   521 + 4 * entry play counts; 690 "new" marker.
    // Offsets used only here (free in the screens' layout):
    //   0 format mark; 1 sound bits (1 = music, 2 = effects); 102 name length, 103..118 name
    //   (8 chars as u16); 119..122 start date (year u16, month 0..11, day); 123..127 the
    //   entries already announced as unlocked (35 bits); 128..141 7 x s16 current category
    //   scores (skillLevels).
    // Bits of 394: 0x01 records exist (hasSavedGame), 0x02 byte 382 valid, 0x04 date saved.

    /** Marks saveData as laid out by this version (byte 0). */
    static final int SAVE_FORMAT = 1;
    /** The save record was read once; later loadSettings calls keep the data in memory. */
    static boolean saveLoaded;
    /** Changes were made to saveData that processPendingSave still has to write. */
    static boolean savePending;
    /** A standard test was finished (saveProgress()); processPendingSave counts it in byte 327. */
    static boolean progressPending;
    /** The standard test just counted was the 5th: screen 59 shows the tests A and B message. */
    static boolean testsUnlocked;
    /** Custom resources (type 9 rows): the sound data of slots 2..12, kept for the sound device. */
    static byte[][] soundData = new byte[33][];
    /**
     * Kept the same length as soundData: loadCustomResource grows both together.
     */
    static int[] soundParams = new int[33];

    /** A new profile: every count zero, no best rank yet (7), sound on. */
    static void initSaveData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveData[0] = (byte) SAVE_FORMAT;
        // 3: music and effects both on.
        saveData[1] = 3;
        // 404..508 is 105 bytes, 35 entries x 3 variants: entry 34, variant 2 is 404 + 102 + 2 =
        // 508.
        for (int i = 404; i < 509; i++) {
            saveData[i] = 7;
        }
    }

    /** Copies the state kept in fields (sound, name, start date, category scores) into saveData. */
    static void storeSettings() {
        // The record is read before anything is stored, so the fields written here are never
        // overwritten by a later first read.
        ensureSaveLoaded();
        saveData[0] = (byte) SAVE_FORMAT;
        saveData[1] = (byte) ((musicEnabled ? 1 : 0) | (effectsEnabled ? 2 : 0));
        String name = playerName == null ? "" : playerName;
        // Names over 8 characters are cut to 8.
        int length = Math.min(8, name.length());
        saveData[102] = (byte) length;
        for (int i = 0; i < 8; i++) {
            int c = i < length ? name.charAt(i) : 0;
            // Each char as a big-endian u16; cells past the name are zeroed so a shorter name
            // leaves no old characters.
            saveData[103 + i * 2] = (byte) (c >> 8);
            saveData[104 + i * 2] = (byte) c;
        }
        saveData[119] = (byte) (startYear >> 8);
        saveData[120] = (byte) startYear;
        saveData[121] = (byte) startMonth;
        saveData[122] = (byte) startDay;
        if (skillLevels != null) {
            // Only the first 7 scores are stored, at 128..141.
            for (int i = 0; i < 7 && i < skillLevels.length; i++) {
                saveData[128 + i * 2] = (byte) (skillLevels[i] >> 8);
                saveData[129 + i * 2] = (byte) skillLevels[i];
            }
        }
    }

    /** Sets the fields the game reads from saveData (the reverse of storeSettings). */
    static void applySettings() {
        musicEnabled = (saveData[1] & 1) != 0;
        effectsEnabled = (saveData[1] & 2) != 0;
        soundSetting = musicEnabled ? 1 : 0;
        // A length byte outside 0..8 (a damaged or foreign record) reads as an empty name.
        int length = saveData[102];
        if (length < 0 || length > 8) {
            length = 0;
        }
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // & 0xFF keeps the low byte from being sign-extended when the two halves are joined.
            name.append((char) (((saveData[103 + i * 2] & 0xFF) << 8) | (saveData[104 + i * 2] & 0xFF)));
        }
        playerName = name.toString();
        startYear = ((saveData[119] & 0xFF) << 8) | (saveData[120] & 0xFF);
        // Month and day are read as signed bytes; the stored 0..11 and 1..31 fit.
        startMonth = saveData[121];
        startDay = saveData[122];
        // One array for the category scores: the result screen raises skillLevels and
        // Minigames.computeTotal() sums scores.
        if (skillLevels == null || skillLevels.length < 7) {
            skillLevels = new int[7];
        }
        for (int i = 0; i < 7; i++) {
            skillLevels[i] = Rng.readShort(saveData, 128 + i * 2);
        }
        scores = skillLevels;
    }

    /**
     * Reads the save record at start-up (a missing or foreign record starts a new profile) and
     * sets the sound flags, the player's name, the start date and the category scores. Later calls
     * (each visit of the main menu) keep the data in memory and only write what is pending.
     */
    static void loadSettings() {
        if (!saveLoaded) {
            ensureSaveLoaded();
        } else if (savePending) {
            processPendingSave();
        }
        soundSetting = musicEnabled ? 1 : 0;
    }

    /**
     * Reads the record the first time the saved data is needed (the title screen asks before the
     * main menu loads the settings), so that nothing is written over a record not yet read.
     */
    static void ensureSaveLoaded() {
        if (saveLoaded) {
            return;
        }
        // Set before readSave, so a call made during the load does not start another read.
        saveLoaded = true;
        readSave();
        // A record without the format mark (none at all, or another layout) starts a new profile;
        // applySettings then sets the fields from it.
        if (saveData[0] != SAVE_FORMAT) {
            initSaveData();
        }
        applySettings();
    }

    /** Screen 49: writes what is pending, then reads the record that the graphs show. */
    static void loadStats() {
        ensureSaveLoaded();
        if (savePending) {
            processPendingSave();
        }
        // Read again from the store after the write, so the graphs show what is saved.
        readSave();
        if (saveData[0] != SAVE_FORMAT) {
            initSaveData();
            // A new profile here stores the fields still in memory (name, sound) back into it.
            storeSettings();
        }
        graphType = 0;
    }

    /** Saves after a game result (play count, best rank): now, or at the next processPendingSave. */
    static void saveProgress(boolean now) {
        // storeSettings runs either way, so saveData always holds the current fields; only the
        // write waits.
        storeSettings();
        if (now) {
            writeSave();
        } else {
            savePending = true;
        }
    }

    /**
     * End of a standard test (screen 44): the test is counted in byte 327 by processPendingSave,
     * after the summary has stored its scores, so the summary still sees the run as it began.
     */
    static void saveProgress() {
        // Only flags: byte 327 counts up in processPendingSave, after the summary has used the old
        // count.
        progressPending = true;
        savePending = true;
    }

    /**
     * The records of a finished test: a standard test adds the 5 category scores to the history
     * 3..82 (8 entries, the oldest dropped when full, count in 83); test A and test B count their
     * runs in 328 / 329 (their final scores were added to 94.. / 86.. by the caller).
     */
    static void saveRecords(boolean now) {
        ensureSaveLoaded();
        if (subMode == 0) {
            // The count byte is signed; it only holds 0..8 here.
            int count = saveData[83];
            if (count >= 8) {
                count = 8;
                // A full history moves bytes 13..82 down to 3..72, dropping the oldest entry; the
                // new one goes to 73 (3 + 7 * 10).
                System.arraycopy(saveData, 13, saveData, 3, 70);
                saveData[83] = 8;
            } else {
                count++;
                saveData[83] = (byte) count;
            }
            // Entry k of the history is 10 bytes at 3 + 10k: five s16 scores.
            int base = 3 + (count - 1) * 10;
            for (int i = 0; i < 5; i++) {
                // With no scores an entry of zeros is stored.
                int v = skillLevels == null ? 0 : skillLevels[i];
                saveData[base + i * 2] = (byte) (v >> 8);
                saveData[base + i * 2 + 1] = (byte) v;
            }
        } else if (subMode == 1) {
            // The run counts stop at 127, the largest signed byte.
            if (saveData[328] < 127) {
                saveData[328]++;
            }
        } else if (saveData[329] < 127) {
            saveData[329]++;
        }
        saveProgress(now);
    }

    /** The profile screens (choice 382 with bit 0x02, birth date): now or at the next pending save. */
    static void saveSettings(boolean now) {
        ensureSaveLoaded();
        saveData[382] = (byte) settingChoice;
        // Bit 0x02 marks byte 382 as valid.
        saveData[394] |= 2;
        saveProgress(now);
    }

    /** Name entry (screen 54) confirmed: the name is kept with the profile. */
    static void savePlayerName() {
        // The first ensureSaveLoaded sets playerName from the record; the typed name is kept here
        // and put back after it.
        String name = playerName;
        ensureSaveLoaded();
        playerName = name;
        saveProgress(true);
    }

    /**
     * Writes what the last game left pending: counts a finished standard test (the 5th one
     * unlocks tests A and B), announces the entries played for the first time (unlockedItems,
     * unlockedWorlds, unlockCount, up to 5) and marks that records exist (hasSavedGame).
     * The entries met in the very first run are marked without an announcement.
     */
    static void processPendingSave() {
        ensureSaveLoaded();
        // Read before bit 0x01 is set below, so the run that first creates records marks its
        // entries without announcing them.
        boolean first = !hasSavedGame();
        testsUnlocked = false;
        if (progressPending) {
            progressPending = false;
            if (saveData[327] < 127) {
                saveData[327]++;
            }
            // Only the count reaching exactly 5 sets it, so the message shows once, at the fifth
            // test.
            testsUnlocked = saveData[327] == 5;
        }
        if (unlockedItems == null) {
            unlockedItems = new int[5];
            unlockedWorlds = new int[5];
        }
        unlockCount = 0;
        for (int i = 0; i < 35; i++) {
            // Entry i is bit i % 8 of byte 123 + i / 8: entry 34 is bit 2 of byte 127.
            int bit = 1 << (i & 7);
            if (isLevelCompleted(i) && (saveData[123 + (i >> 3)] & bit) == 0) {
                saveData[123 + (i >> 3)] |= bit;
                savePending = true;
                // At most 5 announcements are kept; further new entries are still marked.
                if (!first && unlockCount < unlockedItems.length) {
                    unlockedItems[unlockCount] = mapNameIndex(i);
                    unlockedWorlds[unlockCount] = i / 5;
                    unlockCount++;
                }
            }
        }
        // A new unlock found above also sets savePending, so it forces the write.
        if (savePending) {
            saveData[394] |= 1;
            savePending = false;
            storeSettings();
            writeSave();
        }
    }

    /**
     * Date entry confirmed while a profile exists: a new player starts over. Scores, histories,
     * tests, ranks, statistics and unlocks are cleared; the name, the sound, the choice and the
     * date bits of 394 stay.
     */
    static void clearProfile() {
        ensureSaveLoaded();
        // 3..101: the histories and their counts; the name from 102 stays.
        for (int i = 3; i <= 101; i++) {
            saveData[i] = 0;
        }
        for (int i = 312; i <= 329; i++) {
            saveData[i] = 0;
        }
        for (int i = 395; i <= 403; i++) {
            saveData[i] = 0;
        }
        for (int i = 404; i < 509; i++) {
            saveData[i] = 7;
        }
        // 509..660: the three ints and the 35 play counts (521 + 4 * 34 + 3 = 660).
        for (int i = 509; i < 661; i++) {
            saveData[i] = 0;
        }
        // 123..141: unlock bits and stored category scores; the date at 119..122 stays.
        for (int i = 123; i <= 141; i++) {
            saveData[i] = 0;
        }
        // With records gone, the next saved game marks its entries without announcing them.
        saveData[394] &= ~1;
        if (skillLevels != null) {
            for (int i = 0; i < skillLevels.length; i++) {
                skillLevels[i] = 0;
            }
        }
        progressPending = false;
        testsUnlocked = false;
        // Nothing is written here; the caller saves.
        unlockCount = 0;
    }

    /** Date entry confirmed: the profile starts today (the statistics count days from here). */
    static void createProfile() {
        ensureSaveLoaded();
        saveData[0] = (byte) SAVE_FORMAT;
        // The month is stored 0..11, as Calendar gives it and as dayNumber takes it.
        startYear = getYear();
        startMonth = getMonth();
        startDay = getDay();
        if (skillLevels == null) {
            skillLevels = new int[7];
            scores = skillLevels;
        }
        storeSettings();
    }

    /** Options item 5: music and effects back on, saved at once. */
    static void restoreDefaults() {
        ensureSaveLoaded();
        musicEnabled = true;
        effectsEnabled = true;
        soundSetting = 1;
        saveProgress(true);
    }

    /** A birth date was saved (bit 0x04 of byte 394). */
    static boolean hasBirthday() {
        ensureSaveLoaded();
        return (saveData[394] & 4) != 0;
    }

    /** The history the current graph plots has an entry: 84 for test A, 85 for test B, else 83. */
    static boolean hasHistory() {
        ensureSaveLoaded();
        if (graphType == 7) {
            return saveData[84] > 0;
        }
        if (graphType == 8) {
            return saveData[85] > 0;
        }
        return saveData[83] > 0;
    }

    /** The last processPendingSave found something to announce on screen 59. */
    static boolean hasNewUnlock() {
        return testsUnlocked || unlockCount > 0;
    }

    /** Records exist: a game result has been saved for this profile (bit 0x01 of byte 394). */
    static boolean hasSavedGame() {
        ensureSaveLoaded();
        return (saveData[394] & 1) != 0;
    }

    /** Entry i (0..34, category i / 5) has been played at least once (its play count). */
    static boolean isLevelCompleted(int i) {
        if (i < 0 || i >= 35) {
            return false;
        }
        ensureSaveLoaded();
        // The play count of entry i is 4 bytes at 521 + 4i: entry 2 starts at 529.
        return Rng.readInt(saveData, 521 + (i << 2)) > 0;
    }


    /** Tests A and B stay locked until five standard tests are done. */
    static boolean isTrialMode() {
        ensureSaveLoaded();
        return saveData[327] < 5;
    }

    /** The first standard test: the scores are found from the level reached and not recorded. */
    static boolean isFirstStandardTest() {
        return gameMode == 1 && subMode == 0 && saveData[327] == 0;
    }

    /** No standard test was finished yet: the total is unknown ("?") and the first test calibrates. */
    static boolean noTestFinished() {
        ensureSaveLoaded();
        return saveData[327] == 0;
    }


    /** Starts the stage: the level stays within the count rows, and the round clock starts. */
    static void startStage(int count) {
        if (level > count - 1) {
            level = count - 1;
        }
        if (level < 0) {
            level = 0;
        }
        shownLevel = level;
        // The clock starts from the stage's time in ms, cut to int.
        startTimer(0, (int) timeLeft);
    }

    /** The result screens (44, 45) count up from 0 to score. */
    static void showScore(int score) {
        finalScore = score;
        displayedScore = 0;
        lastDrawnScore = -1;
        introTicks = 0;
        introStep = 0;
        introStartTime = System.currentTimeMillis();
        resultTicks = 0;
        bannerX = 120;
    }

    /** Text id of entry i's name (entry = category * 5 + row): its text in levelLayouts. */
    static int mapNameIndex(int i) {
        if (i < 0 || i >= 35) {
            return 0;
        }
        // Row i / 5 of levelLayouts, triple i % 5: entry 7 reads levelLayouts[1][6], text 7.
        return levelLayouts[i / 5][(i % 5) * 3];
    }

    /** n with a separator every three digits: 12345 gives "12,345". */
    static String formatCount(int n) {
        // The long cast lets Integer.MIN_VALUE be negated; -1234567 gives "-1,234,567".
        String digits = "" + (n < 0 ? -(long) n : n);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before each digit with a multiple of three digits after it: "1234" gets
            // one after "1".
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return n < 0 ? "-" + out.toString() : out.toString();
    }

    /** Days from 1 March of year 0 to the date (month 0..11), in the Gregorian calendar. */
    static int dayNumber(int y, int m, int d) {
        int month = m + 1;
        // January and February count as months 13 and 14 of the year before, so a leap day falls
        // at the end of the counted year: 1 March minus 28 February of one year gives 1, or 2 in a
        // leap year.
        if (month <= 2) {
            y--;
            month += 12;
        }
        // (153 * (month - 3) + 2) / 5 is the days before the month counted from March: 0 for
        // March, 31 for April, 337 for February (month 14).
        return 365 * y + y / 4 - y / 100 + y / 400 + (153 * (month - 3) + 2) / 5 + d - 1;
    }

    /** Days from the second date to the first (months 0..11); negative if the first is earlier. */
    static int daysBetween(int y1, int m1, int d1, int y2, int m2, int d2) {
        return dayNumber(y1, m1, d1) - dayNumber(y2, m2, d2);
    }

    /** Days in month m (1..12) of year y. */
    static int daysInMonth(int y, int m) {
        // Months here are 1..12, unlike dayNumber and getMonth.
        if (m == 2) {
            boolean leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
            return leap ? 29 : 28;
        }
        if (m == 4 || m == 6 || m == 9 || m == 11) {
            return 30;
        }
        return 31;
    }

    /** Today's day of the month, 1..31. */
    static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /** Today's month, 0..11. */
    static int getMonth() {
        // Calendar months count from 0.
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    /** Today's year. */
    static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Type-9 resource rows: the sound data of slot (music of keys 2..12), kept for the device. */
    static void loadCustomResource(int slot, byte[] data, int param) {
        if (slot >= soundData.length) {
            // Both arrays grow to slot + 1 on demand, so any non-negative slot fits.
            byte[][] grown = new byte[slot + 1][];
            System.arraycopy(soundData, 0, grown, 0, soundData.length);
            soundData = grown;
            int[] params = new int[slot + 1];
            System.arraycopy(soundParams, 0, params, 0, soundParams.length);
            soundParams = params;
        }
        soundData[slot] = data;
        soundParams[slot] = param;
    }

    /** An effect is playing until it is stopped (the device keeps no clock of its own). */
    static boolean isSoundPlaying() {
        return currentSound >= 0;
    }

    /** Music and effects off (options screens). */
    static void stopAllSounds() {
        currentMusic = -1;
        currentSound = -1;
    }

    /** The colour slot of what follows (card header): the text box panels use it too. */
    static void setPaletteBase(int slot) {
        paletteBase = slot;
    }

    // ---- minigame helpers --------------------------------------------------

    // ---- fixed point (16.16, the chain/polygon game of GameLogic) ----

    /** Converts an int to 16.16 fixed point: 1 becomes 65536. */
    static int toFixed(int v) {
        // Values beyond ±32767 do not fit and wrap.
        return v << 16;
    }

    /** Converts 16.16 fixed point to whole pixels by dropping the fraction. */
    static int toPixel(int v) {
        // >> rounds toward negative infinity: -0.5 (-32768) gives -1.
        return v >> 16;
    }

    /** v / n as a 16.16 value: scaleByIndex(stroke, 2) is half the stroke width in fixed point. */
    static int scaleByIndex(int v, int n) {
        // v must stay below 32768 and n must not be 0: scaleByIndex(3, 2) = 196608 / 2 = 98304,
        // that is 1.5.
        return (v << 16) / n;
    }

    /** v * length / base: scaleValue(threshold, timeSeconds, 50) scales a threshold to the game's length. */
    static int scaleValue(int v, int length, int base) {
        // a length of 0 keeps the value as it is
        return length <= 0 ? v : v * length / base;
    }

    // ---- balance game (screen 64, levelData[27]): parts are 6 ints [size id, x, y, vx, vy, side] ----

    /** Writes part i of size partSizes[id] into parts, stacked in the left or right pan. */
    static void addPart(int[] parts, int i, int id, boolean right) {
        int k = i * 6;
        parts[k] = id;
        // Three parts a row, 24 px apart around x 52 (left pan) or 188 (right): part 4 is the
        // middle column, x 52 on the left.
        parts[k + 1] = (right ? 188 : 52) + (i % 3 - 1) * 24;
        // Rows rise by 24 px from y 262: part 4 is in row 1, at y 238.
        parts[k + 2] = 262 - (i / 3) * 24;
        parts[k + 3] = 0;
        parts[k + 4] = 0;
        // Velocities [3], [4] start at 0; [5] is the side.
        parts[k + 5] = right ? 1 : 0;
    }

    /**
     * True if the greedy split of fillParts (largest size that still fits) uses up total exactly
     * and leaves room in a 10-part array; otherwise fillParts would loop forever or overflow.
     */
    static boolean isValidTotal(int total) {
        int count = 0;
        int id;
        // partSizes[id] > 0 guards the loop, as a size 0 would never reduce the total.
        while (total > 0 && (id = largestPart(total)) >= 0 && partSizes[id] > 0) {
            total -= partSizes[id];
            count++;
        }
        // 18 splits as 10 + 5 + 3, three parts; 0 gives none and is refused.
        return total == 0 && count > 0 && count <= 8;
    }

    /**
     * Splits the heaviest splittable part into the next smaller size plus smaller parts for the
     * rest, so the side gets more parts while its total (and so largerSide) stays the same.
     * Returns the new part count (at most 10).
     */
    static int extendParts(int[] parts, int count, boolean right) {
        int heaviest = -1;
        int smaller = -1;
        for (int i = 0; i < count; i++) {
            // largestPart(size - 1) is the next smaller size; a part of size 1 has none and is
            // never split.
            int id = largestPart(partSizes[parts[i * 6]] - 1);
            // Ties keep the first part found.
            if (id >= 0 && (heaviest < 0 || partSizes[parts[i * 6]] > partSizes[parts[heaviest * 6]])) {
                heaviest = i;
                smaller = id;
            }
        }
        if (heaviest < 0) {
            return count;
        }
        // A 10 becomes a 5 plus a new 5; a 5 becomes 3 plus a 2; a 3 becomes 2 plus a 1.
        int rest = partSizes[parts[heaviest * 6]] - partSizes[smaller];
        parts[heaviest * 6] = smaller;
        int id;
        // New parts take the next slots on the same side, up to 10 in all.
        while (rest > 0 && count < 10 && (id = largestPart(rest)) >= 0) {
            addPart(parts, count++, id, right);
            rest -= partSizes[id];
        }
        return count;
    }

    /** Index of the largest part size that is at most limit, or -1. */
    static int largestPart(int limit) {
        int id = -1;
        for (int i = 0; i < partSizes.length; i++) {
            if (partSizes[i] <= limit && (id < 0 || partSizes[i] > partSizes[id])) {
                id = i;
            }
        }
        return id;
    }

    /** Shuffles which size sits in which of the first count part slots (positions stay). */
    static void shuffleParts(int[] parts, int count) {
        // From the last slot down, each swaps its size with a random slot 0..i; [1..5] stay, so
        // the positions do not move.
        for (int i = count - 1; i > 0; i--) {
            int j = Rng.randomInt(0, i);
            int t = parts[i * 6];
            parts[i * 6] = parts[j * 6];
            parts[j * 6] = t;
        }
    }

    // ---- switch maze (screen 32, levelData[18]) ----

    /** Steps for the cell sides 0 left, 1 up, 2 right, 3 down, as dx,dy pairs. */
    static final int[] sideSteps = {-1, 0, 0, -1, 1, 0, 0, 1};

    /** Maze solution found by buildMaze (x,y pairs from the start to the nearest exit). */
    static int[] solutionPath;

    /** x cell of border position p, walking clockwise: top row, right column, bottom row, left column. */
    static int borderX(int p) {
        int w = mazeWidth;
        int h = mazeHeight;
        // For w 4, h 3: 0..3 the top row, 4..6 the right column, 7..10 the bottom row right to
        // left, 11..13 the left column bottom up. Corner cells come twice: 3 and 4 are both (3,
        // 0).
        if (p < w) {
            return p;
        }
        if (p < w + h) {
            return w - 1;
        }
        if (p < w + w + h) {
            return w - 1 - (p - w - h);
        }
        return 0;
    }

    /** y cell of border position p; the pair of borderX. */
    static int borderY(int p) {
        int w = mazeWidth;
        int h = mazeHeight;
        if (p < w) {
            return 0;
        }
        if (p < w + h) {
            return p - w;
        }
        if (p < w + w + h) {
            return h - 1;
        }
        return h - 1 - (p - w - w - h);
    }

    /**
     * Opens the walls between the consecutive cells of route (x,y pairs) on both cells, and records
     * the path as pathData[pathCount++] = {from x, from y, to x, to y, cell count, 0}.
     */
    static void markPath(int[] route) {
        if (route == null) {
            return;
        }
        // One step from pair i - 2 to pair i; a step to a cell that is not a neighbour opens
        // nothing.
        for (int i = 2; i < route.length; i += 2) {
            for (int s = 0; s < 4; s++) {
                if (route[i - 2] + sideSteps[s * 2] == route[i] && route[i - 1] + sideSteps[s * 2 + 1] == route[i + 1]) {
                    cells[route[i - 2]][route[i - 1]].sides[s] = 0;
                    // Both cells' sides are opened, since canLeave checks both.
                    cells[route[i]][route[i + 1]].sides[(s + 2) % 4] = 0;
                }
            }
        }
        // A full pathData keeps the opened walls but records nothing.
        if (pathCount < pathData.length) {
            int[] entry = pathData[pathCount++];
            entry[0] = route[0];
            entry[1] = route[1];
            entry[2] = route[route.length - 2];
            entry[3] = route[route.length - 1];
            // [5] keeps whatever it held.
            entry[4] = route.length / 2;
        }
    }

    /** Keeps the path just found (start to the nearest exit) as the maze solution. */
    static void storeMazeSolution() {
        solutionPath = path;
    }

    /** True if a piece can leave cell (x,y) through side s (same rule as Minigames.updateMaze). */
    static boolean canLeave(int x, int y, int s) {
        int nx = x + sideSteps[s * 2];
        int ny = y + sideSteps[s * 2 + 1];
        // The near side must be 0; the far side only must not be 1.
        return nx >= 0 && ny >= 0 && nx < mazeWidth && ny < mazeHeight
                && cells[x][y].sides[s] == 0 && cells[nx][ny].sides[(s + 2) % 4] != 1;
    }

    /**
     * Chasers (mainDeck tiles, pixel positions at cell centres) wait for the player's first move,
     * then step one cell toward the player every mazeSpeed frames along open walls. A chaser on
     * the player's cell ends the round as lost.
     */
    static void updateChasers() {
        // Chasers stand still until the player's first move.
        if (chaserCount == 0 || mazeFirstMove) {
            return;
        }
        int left = 240 - mazeWidth * cellSize >> 1;
        int top = 12 + (320 - mazeHeight * cellSize >> 1);
        int[] dist = null;
        // Distances are rebuilt only on the frames the chasers move, every mazeSpeed frames.
        if (++moveOffset >= mazeSpeed) {
            moveOffset = 0;
            // breadth-first distances from the player's cell
            dist = new int[mazeWidth * mazeHeight];
            int[] queue = new int[dist.length];
            for (int i = 0; i < dist.length; i++) {
                dist[i] = Integer.MAX_VALUE;
            }
            dist[playerX + playerY * mazeWidth] = 0;
            queue[0] = playerX + playerY * mazeWidth;
            // Breadth-first: each cell enters the queue once, so tail never passes the cell count.
            for (int head = 0, tail = 1; head < tail; head++) {
                int x = queue[head] % mazeWidth;
                int y = queue[head] / mazeWidth;
                for (int s = 0; s < 4; s++) {
                    int next = x + sideSteps[s * 2] + (y + sideSteps[s * 2 + 1]) * mazeWidth;
                    if (canLeave(x, y, s) && dist[next] == Integer.MAX_VALUE) {
                        dist[next] = dist[queue[head]] + 1;
                        queue[tail++] = next;
                    }
                }
            }
        }
        for (int i = 0; i < mainDeck.items.size(); i++) {
            Tile t = mainDeck.get(i);
            // Pixel to cell: a chaser at left + x * cellSize + halfCell maps back to x.
            int x = (t.x - left) / cellSize;
            int y = (t.y - top) / cellSize;
            if (dist != null) {
                int best = dist[x + y * mazeWidth];
                // The chaser takes the open neighbour strictly closer to the player; on ties the
                // first side (left, up, right, down) wins, and with none closer it stays.
                for (int s = 0; s < 4; s++) {
                    int nx = x + sideSteps[s * 2];
                    int ny = y + sideSteps[s * 2 + 1];
                    if (canLeave(x, y, s) && dist[nx + ny * mazeWidth] < best) {
                        best = dist[nx + ny * mazeWidth];
                        t.setPosition(left + nx * cellSize + halfCell, top + ny * cellSize + halfCell);
                    }
                }
                // Recomputed after the move so the catch test uses the new cell.
                x = (t.x - left) / cellSize;
                y = (t.y - top) / cellSize;
            }
            // Tested every frame, not only on move frames, so the player walking onto a chaser
            // also loses.
            if (x == playerX && y == playerY) {
                result = -1;
                setScreen(11);
            }
        }
    }

    /**
     * Re-adds the switch-maze hot-spots: the four arrows drawn around the board (ids = sides 0
     * left, 1 up, 2 right, 3 down) move the piece.
     */
    static void layoutMaze() {
        clearButtons();
        // Arrows left, top, right and bottom of the board; their ids are the sides.
        addButton(0, 150, 40, 40, 0, false);
        addButton(100, 55, 40, 40, 1, false);
        addButton(200, 150, 40, 40, 2, false);
        addButton(100, 250, 40, 40, 3, false);
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    // ---- cards, shapes, categories ----

    /**
     * True if the two hands (card codes suit * 13 + rank index, -1 empty) hold the same card twice
     * or a rank index outside 0..9.
     */
    static boolean cardsConflict(int[] left, int[] right) {
        // Both hands are joined, so a card held in each counts as a duplicate.
        int[] all = new int[left.length + right.length];
        System.arraycopy(left, 0, all, 0, left.length);
        System.arraycopy(right, 0, all, left.length, right.length);
        for (int i = 0; i < all.length; i++) {
            if (all[i] < 0) {
                continue;
            }
            // Code 22 is suit 1, rank 9 and passes; 23 (rank 10) conflicts.
            if (all[i] % 13 > 9) {
                return true;
            }
            for (int j = i + 1; j < all.length; j++) {
                if (all[i] == all[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The shape shown while fixedShape is set: the one shown last (the first one at the start). */
    static int chosenShape() {
        return lastShapeIndex < 0 ? 0 : lastShapeIndex;
    }

    /** Category (world 0..6) of the game being played; its save slots start at k * 5. */
    static int currentCategory() {
        // gameType 40 (world 6, slot 2) gives (40 - 8) / 5 = 6.
        return (gameType - 8) / 5;
    }

    /** Slot 0..4 of game screen gameType inside category k (games are numbered from screen 8). */
    static int gameSlotOf(int k, int gameType) {
        return (gameType - 8) % 5;
    }

    // ---- timers and bars ----

    /** Palette of the progress bar (sprite 8): 0 normally, 1 in the last 5 seconds. */
    static void computeBarColor() {
        barColor = timeLeft < 5000 ? 1 : 0;
    }

    /** Set when the answer is given: the round countdown (GameScreens.tick) stops counting. */
    static boolean timerFrozen;

    /** Stops the round countdown once an answer is given. */
    static void freezeTimer() {
        timerFrozen = true;
    }

    /** Numeric entry: the round time has run out. */
    static boolean timeUp() {
        return timeLeft <= 0;
    }

    // ---- pairs (screen 39) ----

    /** Re-adds one button per bottom card still open (x from Tables.slotX, as drawPairs), and 201. */
    static void layoutPairButtons() {
        clearButtons();
        // slotX row count - 2: two cards use row 0.
        int[] xs = Tables.slotX[pairStages[level][0] - 2];
        for (int i = 0; i < bottomCards.length; i++) {
            // [1] 0 is a card still open; a picked card gets no button.
            if (bottomCards[i][1] == 0) {
                addButton(xs[i] - 20, 250, 40, 60, i, false);
            }
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    /** Bottom card `card` is picked: its button goes. */
    static void removeButton(int card) {
        for (int i = buttons.size() - 1; i >= 0; i--) {
            if (((TouchEvent) buttons.elementAt(i)).id == card) {
                buttons.removeElementAt(i);
            }
        }
    }

    // ---- option rows (arithmetic screen 36, lane map screen 38) ----

    /** Buttons over the cells of the option row that GameScreens.drawGridRow draws at y 274. */
    static void addOptionButtons(int cellW) {
        // Shared first, so the selector and drawGridRow see the row these buttons cover.
        shareOptions();
        clearButtons();
        // 4 cells of 50 px: (240 - 200) >> 1 = 20, cells at 20, 70, 120, 170.
        int left = 240 - optionCount * cellW >> 1;
        for (int i = 0; i < optionCount; i++) {
            // Button i sits over cell (i + optionOffset) % optionCount.
            addButton(left + (i + optionOffset) % optionCount * cellW, 254, cellW, 40, i, false);
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    /** Copies the selector's state (GameScreens.updateSelector) into the option row's names. */
    static void updateOptions() {
        selectedOption = selectedIndex;
    }

    /** Hands the option row to GameScreens' selector and drawGridRow. */
    static void shareOptions() {
        symbols = optionValues;
        choiceCount = optionCount;
        selectedIndex = selectedOption;
        // -1: no cell is marked as the answer.
        correctIndex = -1;
    }

    static void layoutPuzzleButtons() {
        addOptionButtons(50);
    }

    /** Arithmetic (screen 36): after newPuzzle, the row fades in (phase 0) with its buttons. */
    static void initPuzzleView() {
        fadeAlpha = 0;
        phase = 0;
        layoutPuzzleButtons();
        needsSetup = false;
    }

    // ---- lane map (screen 38, levelData[24]: [0] lanes, [1] junctions) ----

    /** x pixel of lane i: the centre of option cell i in the row below the map. */
    static int laneX(int i) {
        // 4 lanes with spacing 50: lane 0 at 20 + 25 = 45, lane 3 at 195.
        return (240 - optionCount * scaleSpacing >> 1) + scaleSpacing / 2 + i * scaleSpacing;
    }

    /** Index of the nearest junction on lane at or below y (junctions[i] = {y, laneA, laneB}), or -1. */
    static int findJunction(int lane, int y) {
        int best = -1;
        for (int i = 0; i < junctions.length; i++) {
            int[] junction = junctions[i];
            // The nearest one downward: the smallest y at or below the given y among junctions
            // touching the lane.
            if ((junction[1] == lane || junction[2] == lane) && junction[0] >= y && (best < 0 || junction[0] < junctions[best][0])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Builds the lane map: optionCount lanes, junctions between neighbouring lanes at distinct
     * heights 20..150, the marker at the top of a random lane, and the option row below.
     */
    static void initMap() {
        int[] row = ((int[][]) levelData[24])[level];
        // 2..5 lanes whatever the row asks; spacing 200 / n, so 3 lanes are 66 px apart.
        optionCount = Math.max(2, Math.min(row[0], 5));
        scaleSpacing = 200 / optionCount;
        junctions = new int[row[1]][3];
        for (int i = 0; i < junctions.length; i++) {
            // Each junction joins a random lane and its right neighbour.
            int lane = Rng.randomInt(0, optionCount - 2);
            // Heights spread over 20..149: 3 junctions sit at 20, 63 and 106.
            junctions[i][0] = 20 + i * 130 / junctions.length;
            junctions[i][1] = lane;
            junctions[i][2] = lane + 1;
        }
        optionValues = new int[optionCount];
        for (int i = 0; i < optionCount; i++) {
            // Option values are 29 + the lane index.
            optionValues[i] = 29 + i;
        }
        optionOffset = 0;
        currentLane = Rng.randomInt(0, optionCount - 1);
        selectedOption = GameScreens.initialSlot(optionCount);
        mapY = 0;
        mapX = laneX(currentLane);
        // 320 starts the option row below the screen.
        slideY = 320;
        result = 0;
    }

    static void layoutMapButtons() {
        addOptionButtons(scaleSpacing);
    }

    /** Lane map: the option row slides in (phase 0) and the clock runs. */
    static void startLaneMap() {
        layoutMapButtons();
        phase = 0;
        timerFrozen = false;
        needsSetup = false;
    }

    // ---- column memory (screen 21) ----

    /** The column tiles the symbols fly into: one per column, in their base state. */
    static void createMemoryDeck() {
        int columns = level < 33 ? 2 : level < 66 ? 3 : 4;
        slotDeck = new Deck(1, 4, 0);
        for (int i = 0; i < columns; i++) {
            Tile t = slotDeck.add(0, 0, 0, 0);
            // 3 columns give x 40, 120, 200.
            t.setPosition(240 / columns * i + 120 / columns, 250);
            t.setState(i);
        }
    }

    static void initBoard() {
        createMemoryDeck();
        layoutMemoryButtons();
    }

    /** One button per column (ids 0..n-1) and the 201 soft key. */
    static void layoutMemoryButtons() {
        clearButtons();
        // With no deck only 201 is added, and 240 / n is never reached with n 0.
        int n = slotDeck == null ? 0 : slotDeck.items.size();
        for (int i = 0; i < n; i++) {
            // The columns split the 240 px width evenly: 3 columns are 80 px each.
            addButton(240 / n * i, 200, 240 / n, 90, i, false);
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    // ---- lane memory (screen 15) ----

    /** The lane markers deck (20.12 coordinates) with its four lanes. */
    static void initMemory() {
        auxDeck = new Deck(1, 4, 1);
        setupLanes();
    }

    /**
     * Adds the lane markers at their places (20.12 fixed point) and empties the lane stacks: left
     * and right below level 33, up from 33, down from 66, as updateMemoryGame's answers allow.
     */
    static void setupLanes() {
        int[] xs = {40, 200, 120, 120};
        int[] ys = {180, 180, 110, 250};
        auxDeck.clear();
        // Fresh lane counts for each round.
        Tile.laneCounts = new int[4];
        // Lanes follow the order of xs / ys: 0 left, 1 right, 2 up, 3 down.
        int lanes = level < 33 ? 2 : level < 66 ? 3 : 4;
        for (int i = 0; i < lanes; i++) {
            Tile t = auxDeck.add(0, 0, 0, 0);
            t.setSprite(46, 10 + i);
            // << 12 puts pixels in 20.12: 40 becomes 163840.
            t.setPosition(xs[i] << 12, ys[i] << 12);
        }
    }

    // ---- spotlight (screen 17) ----

    /**
     * The buttons of the choice row (ids = the row's cells 0..choiceCount-1, 50 px wide, as
     * GameScreens.drawGridRowAt draws them at y SPOT_ROW_Y) and 201.
     */
    static void initSlots() {
        clearButtons();
        // The row is centred: 4 cells start at x 20.
        int left = 240 - choiceCount * 50 >> 1;
        for (int i = 0; i < choiceCount; i++) {
            addButton(left + i * 50, SPOT_ROW_Y - 25, 50, 50, i, false);
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
        timerFrozen = false;
    }


    // ---- per-game start hooks: buttons and clock ----

    /** Cards (screen 30): a button over each choice card (as drawCardLayout places them), 201. */
    static void initCards() {
        clearButtons();
        // choiceCount must be 2 or more: row 0 is for two cards.
        int[] at = Tables.cardChoicePositions[choiceCount - 2];
        for (int i = 0; i < choiceCount; i++) {
            addButton(at[i << 1] - 20, at[(i << 1) + 1] - 28, 40, 56, i, false);
        }
        addButton(0, 290, 45, 30, 201, false);
        selectedIndex = 0;
        timerFrozen = false;
    }

    /** Shape parts (screen 33): the choice row slides in from below; the row's form of the sum. */
    static void initPattern() {
        clearButtons();
        for (int i = 0; i < 3; i++) {
            // Three 50 px buttons centred at x 64, 119 and 174.
            addButton(64 + i * 55 - 25, 230, 50, 60, i, false);
        }
        addButton(0, 290, 45, 30, 201, false);
        sequenceIndex = Rng.randomInt(0, sequences.length - 1);
        // 350 starts the row below the 320 px screen; updatePieces slides it to 260.
        panelOffset = 350;
        timerFrozen = false;
    }

    /** Word memory (screen 27): the words are shown for memorizeTime, then the choice starts. */
    static void initPuzzle() {
        clearButtons();
        addButton(0, 290, 45, 30, 201, false);
        phase = 0;
        startTimer(0, (int) memorizeTime);
        timerFrozen = false;
    }

    static void startRoundButtons() {
        clearButtons();
        addButton(0, 290, 45, 30, 201, false);
        timerFrozen = false;
        // elapsed restarts for the new round.
        elapsed = 0;
    }

    static void startCarRound() {
        startRoundButtons();
    }

    static void startPipeRound() {
        startRoundButtons();
    }

    static void startSimonRound() {
        startRoundButtons();
    }

    static void startLevelRound() {
        startRoundButtons();
        phase = 0;
    }


    static void startBalanceRound() {
        startRoundButtons();
        // The two screen halves over the pans: 0 left, 1 right.
        addButton(0, 80, 120, 210, 0, false);
        addButton(120, 80, 120, 210, 1, false);
    }


    /** Rising cards (screen 63): the digit keys as drawn by GameLogic (ids 1..n), and 201. */
    static void layoutDigitButtons() {
        clearButtons();
        for (int i = 0; keypadChars != null && i < keypadChars.length; i++) {
            // Keys 35 px apart (keySpacing 17 + 18): x 45, 80, 115, 150, 185; rows 30 px apart.
            int cx = 45 + i % 5 * (keySpacing + 18);
            int cy = 242 + keypadOffsetY + i / 5 * 30;
            // Key i is id i + 1, so no key has id 0.
            addButton(cx - 15, cy - 8, 28, 28, i + 1, false);
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
        timerFrozen = false;
    }

    /**
     * Path memory (screen 65): the four direction buttons around the arrows drawn by
     * GameLogic.drawArrowPath (ids 2 left, 3 up, 4 right, 5 down, as updateArrowPath reads them), and 201.
     */
    static void layoutArrowButtons() {
        clearButtons();
        addButton(0, 160, 80, 80, 2, false);
        addButton(80, 80, 80, 80, 3, false);
        addButton(160, 160, 80, 80, 4, false);
        addButton(80, 250, 80, 70, 5, false);
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
        timerFrozen = false;
    }

    /**
     * Settings (screen 50): a touch row per visible settings line (id = its row, as initSettings
     * lays out the first five: the box 135 wide, 40 high, centred on the row), and Back 202. The
     * list shows 5 of its 6 rows, so the rows are laid out again when the window scrolls.
     */
    static void layoutSettingsButtons() {
        clearButtons();
        for (int k = 0; k < slotCount; k++) {
            // slots holds pairs {row id, y offset} for the visible rows.
            addButton(0, baseY + slots[(k << 1) + 1] - 20, 135, 40, slots[k << 1], false);
        }
        addButton(195, 290, 45, 30, 202, false);
        layoutChanged = false;
    }

    // ---- rounds and levels ----

    /** Colour board: a fresh round (nothing found, clock running). */
    static void prepareRound() {
        foundCount = 0;
        boardMoves = 0;
        timerFrozen = false;
    }

    /** Colour board: every tile is shown until the show time runs out. */
    static void beginReveal() {
        for (int i = 0; i < mainDeck.items.size(); i++) {
            mainDeck.get(i).shown = true;
        }
        elapsed = 0;
    }

    /** Sum equation: after the round is built, answering starts with a fresh clock. */
    static void prepareStage() {
        phase = 0;
        elapsed = 0;
        result = 0;
        timerFrozen = false;
    }

    /** Next level id of the chain game in sequential mode: 0, 1, 2 ... round the chunks. */
    static int sequentialLevel;

    /** Chain game: count levels from the first chunk again. */
    static void prepareLevels(int count) {
        sequentialLevel = 0;
    }

    static int nextSequentialLevel() {
        // With 3 chunks: 0, 1, 2, 0 ... chunkCount must not be 0.
        return sequentialLevel++ % chunkCount;
    }

    /** Tilt maze: any level of the table when randomLevelFlag is set. */
    static int pickLevel() {
        return Rng.randomInt(0, levelStages.length - 1);
    }


    /** Chain game: while paused, a pending rebuild waits for the game to resume. */
    static boolean isPaused() {
        return paused;
    }

    /**
     * Sort game: the round ends with outcome (1 won, -1 lost). Its caller has already switched to 11,
     * whose enter (GameScreens.resolveRound) scores it.
     */
    static void registerResult(int outcome) {
        result = outcome;
        freezeTimer();
        // Sound 23 for a win, 24 for a loss.
        playSound(outcome > 0 ? 23 : 24);
    }

    /** Odd word: a pulsing bar behind word i. */
    static void drawHighlight(int i) {
        // pulse rises 0..8 and falls back over 16 frames; the bar widens by pulse px on each side.
        int pulse = frameCounter % 16;
        if (pulse > 8) {
            pulse = 16 - pulse;
        }
        fillBox(graphics, 20 - pulse, wordLayout[i][1] - 4 - pulse / 2, 200 + pulse * 2, 24 + pulse, 0xFFE080);
    }

    // ==== drawing helpers, text box, timers, screen plumbing =======================

    // ---- fields these helpers need -------------------------------------------
    /** Countdowns of setTimer/getTimer: the time each one runs out (0 = not running). */
    static long[] countdownEnds = new long[4];
    /** Time of the last updateTimer/resetTimer call; 0 = no base yet. */
    static long timerClock;
    /** One row of ARGB pixels for fillBlended. */
    static int[] blendRow = new int[0];
    /** The viewport setViewport chose, and its three flags. */
    static int viewportX;
    static int viewportY;
    static int viewportW = 240;
    static int viewportH = 320;
    static boolean viewportFull;
    static boolean viewportFlagB;
    static boolean viewportFlagC;

    // ---- drawing -------------------------------------------------------------------------------


    /** Left and right soft-key labels (text ids; -1 = none) in the bottom corners. */
    static void drawSoftKeys(int left, int right) {
        // 4096 is font 1; the labels end 3 px above the bottom edge.
        int y = 317 - fontOf(4096).getHeight();
        if (left >= 0) {
            drawText(getText(left), 3, y, 4096, 0);
        }
        if (right >= 0) {
            // 0x20 right-aligns at x 237.
            drawText(getText(right), 237, y, 4096 | 0x20, 0);
        }
    }

    /** Title text id (-1 = none) at the top centre, in colour slot `color`; value >= 0 is drawn after it. */
    static void drawScreenTitle(int textId, int color, int value) {
        String title = textId >= 0 ? getText(textId) : "";
        if (value >= 0) {
            // A title of only a value shows the number alone.
            title = title.length() > 0 ? title + " " + value : "" + value;
        }
        drawText(title, 120, 5, 0x1010 | color, 0);
    }

    /**
     * Chart panel: y is the bottom edge and the panel rises h pixels above it. It is cut into
     * `columns` equal columns (the callers centre one label per column: x + w/columns*(i+1/2)):
     * one per category, with a bar as high as the category's score (0..1000) in the graphs'
     * colour of that category. filled paints the body under the bars.
     */
    static void drawPanel(int x, int y, int w, int h, int columns, boolean filled) {
        int top = y - h;
        if (filled) {
            fillBlended(graphics, x, top, w, h, 0x801A69B6);
        }
        for (int i = 0; i < columns && scores != null && i < scores.length; i++) {
            // Scores clamp to 0..1000 and scale to h - 4: 500 in a 104 px panel is a 50 px bar.
            int bar = Math.min(1000, Math.max(0, scores[i])) * (h - 4) / 1000;
            // Each bar keeps 4 px clear on both sides of its column.
            int left = x + w * i / columns + 4;
            // Colours from index 2: those of graphs 2..6, one per category.
            fillBox(graphics, left, y - bar, w / columns - 8, bar, graphLineColors[2 + i % 5]);
        }
        graphics.setColor(0x1A69B6);
        if (columns > 1) {
            for (int i = 1; i < columns; i++) {
                int cx = x + w * i / columns;
                graphics.drawLine(cx, top + 1, cx, y - 1);
            }
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, top, w, h);
    }

    /** Graph grid: cols x rows cells of `cell` pixels, (x, y) is its bottom-left corner. */
    static void drawGrid(int x, int y, int cols, int rows, int cell) {
        // y is the bottom edge, so the grid rises from it.
        int top = y - rows * cell;
        int right = x + cols * cell;
        graphics.setColor(0x808080);
        for (int i = 0; i <= cols; i++) {
            graphics.drawLine(x + i * cell, top, x + i * cell, y);
        }
        for (int j = 0; j <= rows; j++) {
            graphics.drawLine(x, y - j * cell, right, y - j * cell);
        }
        // The axes are drawn over the grid lines.
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(x, top, x, y);
        graphics.drawLine(x, y, right, y);
    }

    /** Final-score banner in the band around y 153: the "[V]" score text (1502). */
    static void drawScoreBanner() {
        String score = replaceText(getText(1502), "[V]", "" + Minigames.computeTotal());
        // 0x5010: large font, centred; the text is centred vertically on 153.
        drawText(score, 120, 153 - fontOf(0x5000).getHeight() / 2, 0x5010, 0);
    }

    /** A solid band (x, y, w, h) in rgb; nothing for an empty height. */
    static void fillBand(int x, int y, int w, int h, int rgb) {
        if (w > 0 && h > 0) {
            fillBox(graphics, x, y, w, h, rgb);
        }
    }

    /** Fills a rectangle with an ARGB colour (alpha in the top byte), row by row through drawRGB. */
    static void fillBlended(Graphics g, int x, int y, int w, int h, int argb) {
        // drawRGB writes straight into the screen image, which refuses pixels off the screen:
        // keep the rectangle inside the clip and the canvas.
        int x2 = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), GloftBRC3.gameCanvas.getWidth());
        int y2 = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), GloftBRC3.gameCanvas.getHeight());
        x = Math.max(Math.max(x, g.getClipX()), 0);
        y = Math.max(Math.max(y, g.getClipY()), 0);
        w = x2 - x;
        h = y2 - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        // The row buffer only grows; it is refilled each call since only its first w ints are
        // used.
        if (blendRow.length < w) {
            blendRow = new int[w];
        }
        for (int i = 0; i < w; i++) {
            blendRow[i] = argb;
        }
        for (int row = 0; row < h; row++) {
            // processAlpha true makes drawRGB blend by the alpha byte.
            g.drawRGB(blendRow, 0, w, x, y + row, w, 1, true);
        }
    }

    /** A filled rounded box (x, y, w, h) in rgb. */
    static void fillRoundBox(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb & 0xFFFFFF);
        graphics.fillRoundRect(x, y, w, h, 10, 10);
    }

    /**
     * The mascot's speech bubble over a page (per frame, after the page content): the text box
     * that openTextBox/showHint opened, with the mascot pointer. GameLogic.refresh(int) is the
     * same drawing without the pointer (result screens draw the mascot themselves).
     */
    static void drawOverlay() {
        // Nothing to show without an open box.
        if (text == null) {
            return;
        }
        showPointer = true;
        GameLogic.updateScroll();
    }


    /** Asks for a repaint of the current screen now. */
    static void refreshScreen() {
        if (GloftBRC3.gameCanvas != null) {
            GloftBRC3.gameCanvas.repaint();
        }
    }


    /**
     * Screens 10 (instructions card) and 66 (splash) wait for a key or a tap: forget input of the
     * previous screen and make the whole screen one tap area (id 201).
     */
    static void waitForTap() {
        // Keys held from the previous screen would otherwise count on its first frame.
        clearKeys();
        clearButtons();
        addButton(0, 0, 240, 320, 201, false);
    }


    /** Shows screen n (the dialog, 53) on a plain background, not over the game. */
    static void clearScreen(int n) {
        dialogOverGame = false;
        clearButtons();
        setScreen(n);
    }

    // ---- text box ------------------------------------------------------------------------------


    /**
     * Lays out text for the box: returns its wrapped height at `width` (also kept in
     * contentHeight). lineHeights (line height per font nibble, used by setTextBox) is filled from
     * the fonts drawText uses when no table was loaded.
     */
    static int loadText(String s, int flags, int width) {
        // Built only while still null; a table loaded earlier is kept.
        if (lineHeights == null) {
            lineHeights = new int[16];
            for (int i = 0; i < 16; i++) {
                lineHeights[i] = fontOf(i << 12).getHeight();
            }
        }
        // null text measures 0.
        contentHeight = s == null ? 0 : measureText(s, flags, width);
        return contentHeight;
    }

    /** Text for the box: line breaks become '^' (drawText's break), carriage returns go. */
    static String formatText(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // "a\r\nb" becomes "a^b".
            if (c == '\n') {
                out.append('^');
            } else if (c != '\r') {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- timers ------------------------------------------------------------------------------------

    static void clearTimers() {
        for (int i = 0; i < countdownEnds.length; i++) {
            countdownEnds[i] = 0;
        }
    }

    /** Starts countdown i with ms milliseconds. */
    static void setTimer(int i, int ms) {
        countdownEnds[i] = System.currentTimeMillis() + ms;
    }

    /** Milliseconds left on countdown i (0 once it has run out). */
    static long getTimer(int i) {
        // An unset countdown reads 0, the same as one that has run out.
        if (countdownEnds[i] == 0) {
            return 0;
        }
        return Math.max(0, countdownEnds[i] - System.currentTimeMillis());
    }

    /** Milliseconds of the last frame. */
    static long elapsedTime() {
        return frameDelta;
    }

    /** Sets the base that updateTimer measures from. */
    static void resetTimer() {
        timerClock = System.currentTimeMillis();
    }

    /**
     * Called once per frame by a screen that runs on the startTimer timers: time that passed
     * beyond one frame since the last call (a pause or an overlay) is taken off, so the timers
     * only count the frames of this screen.
     */
    static void updateTimer() {
        long now = System.currentTimeMillis();
        if (timerClock != 0) {
            // One frame (at least 50 ms) is allowed: 2050 ms since the last call with a 50 ms
            // frame moves every start 2000 ms later, so the pause does not count.
            long gap = now - timerClock - Math.max(frameDelta, 50);
            if (gap > 0) {
                // Only the startTimer timers move; the setTimer countdowns keep running through a
                // gap.
                for (int i = 0; i < timerStart.length; i++) {
                    timerStart[i] += gap;
                }
            }
        }
        // Set every call, so the first call only lays the base.
        timerClock = now;
    }


    // ---- screen plumbing -----------------------------------------------------------------------

    /**
     * Posts resource row n to be loaded (rows 26, 27 and the game's key row, which the result
     * screen 12 unloads again). -1 (no key) is ignored.
     */
    static void post(int n) {
        if (n >= 0) {
            GameLogic.loadResource(n);
        }
    }

    /** Back to screen n: the stack is unwound to n (or emptied when n is not on it). */
    static void returnTo(int n) {
        // Stack {2, 46, 49} and returnTo(46): 49 and then 46 are popped, leaving {2}.
        while (stateDepth > 0 && stateStack[stateDepth - 1] != n) {
            stateDepth--;
        }
        if (stateDepth > 0) {
            stateDepth--;
        }
        setScreen(n);
    }

    /** Leaves through the loading screen in launch mode m (2 = on to the menus, 4 = a game). */
    static void setMode(int m) {
        // The stack is emptied: after the loader, Back has nothing to return to.
        stateDepth = 0;
        launchMode = m;
        setScreen(0);
    }

    /** Sets the menu mode for the next menu (render draws the drifting menu unfaded in mode 5). */
    static void switchMode(int m) {
        mode = m;
    }


    /**
     * Touch areas for the menu whose params were applied last: flat menus (step 0) get one row per
     * laid-out item (id = item index); scrolling menus get 203 (previous), 207 (centre item) and
     * 204 (next). A sub-menu also gets the 202 back key.
     */
    static void addMenuTouchAreas(boolean back) {
        if (menuRows != null && step == 0 && slots != null) {
            // Row height span / rows, at least 20: a span of 210 over 5 rows gives 42; with no
            // rows counted, 30.
            int rowH = visibleRows > 0 ? Math.max(20, span / visibleRows) : 30;
            for (int k = 0; k < slotCount; k++) {
                // Each row's area is centred on its y, baseY + offset.
                addButton(0, baseY + slots[(k << 1) + 1] - rowH / 2, 240, rowH, slots[k << 1], false);
            }
        } else if (menuRows != null) {
            // The vertical slider lays the next items out above the centre, the drifting menu below.
            int above = vertical ? 204 : 203;
            int below = vertical ? 203 : 204;
            // Three bands: up to 80 px above the 60 px centre band, the centre item, and 80 px
            // below it.
            addButton(0, Math.max(0, baseY - 110), 240, Math.min(80, baseY), above, false);
            addButton(0, baseY - 30, 240, 60, 207, false);
            addButton(0, baseY + 30, 240, 80, below, false);
        }
        if (back) {
            addButton(195, 290, 45, 30, 202, false);
        }
        // Drops a release already latched, so the new areas are not hit by it.
        touchReleased = false;
    }

    /** Mode menu of PuzzleScreens.initModeMenu: its item areas, then it takes input. */
    static void finishMenuInit() {
        clearButtons();
        addMenuTouchAreas(false);
        menuReady = true;
    }

    /** GameLogic.updateAfterGameMenu's menu after a layout change: its item areas again. */
    static void prepareMenuScreen() {
        clearButtons();
        addMenuTouchAreas(false);
        layoutChanged = false;
    }

    /** Screen 5: the training category list. */
    static void setupModeMenu() {
        clearButtons();
        addMenuTouchAreas(true);
    }

    /** Screens 6 and 60: the per-game menu. */
    static void setupGameMenu() {
        clearButtons();
        addMenuTouchAreas(true);
    }

    /** Screen 67: the two-item menu after a game (no Back). */
    static void setupAfterGameMenu() {
        addMenuTouchAreas(false);
    }

    /** Name entry: the key size its 9 x 4 keyboard is laid out with (9 keys fit in 240 px). */
    static void startNameEntry() {
        clearButtons();
        keySize = 19;
        touchReleased = false;
    }

    /** Screen 68, the help pages: page keys and Back. */
    static void setupHelp() {
        clearButtons();
        // Ids 2049 and 516 equal the right and left key masks, so one test reads a key or a tap
        // (releasedOn(2049) in updateTextPages).
        addButton(125, 230, 100, 70, 2049, false);
        addButton(0, 230, 100, 70, 516, false);
        addButton(195, 290, 45, 30, 202, false);
    }

    /** Screen 69, the about pages: page keys and Back. */
    static void setupAbout() {
        clearButtons();
        addButton(125, 230, 100, 70, 2049, false);
        addButton(0, 230, 100, 70, 516, false);
        addButton(195, 290, 45, 30, 202, false);
    }

    /** Screen 70, the sound question: Yes and No keys. */
    static void setupSoundScreen() {
        clearButtons();
        addButton(0, 290, 45, 30, 201, false);
        addButton(195, 290, 45, 30, 202, false);
    }

    /** Screen 71, the language: either soft key goes on. */
    static void setupLanguageScreen() {
        clearButtons();
        addButton(0, 290, 45, 30, 201, false);
        addButton(195, 290, 45, 30, 202, false);
    }

    /** Screen 72, the exit question: yes (201) and no (202). */
    static void setupExit() {
        clearButtons();
        addButton(0, 290, 45, 30, 201, false);
        addButton(195, 290, 45, 30, 202, false);
    }

    /** Leaving screen 71: drops the cached images so that they are built again. */
    static void releaseResources() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                // Only the frame caches go; the painters stay loaded.
                sprites[i].frameCache = null;
            }
        }
        System.gc();
    }

    /** Leaving the number entry (7): the next screen fades in again. */
    static void beginTransition() {
        transitionDone = false;
        // update counts -10 back to 0 in 10 frames.
        fadeLevel = -10;
    }

    /** Frame of painter 52 (the icon beside a score), stepping every 4 frames. */
    static int markerFrame() {
        if (sprites[52] == null) {
            return 0;
        }
        // A new frame every 4 frames, wrapping at the animation's length.
        return (frameCounter >> 2) % sprites[52].frameCount(0);
    }


    /** Screen 0 (loading): the loader starts over; the rest is set by enterScreen. */
    static void initTitleScreen() {
        scriptStep = -2;
        scriptCursor = 0;
        clearKeys();
    }

    /** The drawing area and its three flags (the first is full-screen mode). */
    static void setViewport(int x, int y, int w, int h, boolean fullScreen, boolean flagB, boolean flagC) {
        viewportX = x;
        viewportY = y;
        viewportW = w;
        viewportH = h;
        viewportFull = fullScreen;
        viewportFlagB = flagB;
        viewportFlagC = flagC;
        if (GloftBRC3.gameCanvas != null) {
            GloftBRC3.gameCanvas.setFullScreenMode(fullScreen);
        }
        if (graphics != null) {
            // paint resets the clip to the whole screen, so this clip lasts only until the next
            // paint.
            graphics.setClip(x, y, w, h);
        }
    }

    /**
     * GameScreens: the touch areas again after a layout change: the pause key 201, and on the
     * number entry (7, and the block count 18 that draws it too) its keypad (id = the digit, laid
     * out as drawCodeEntry draws it) and the delete key 202.
     */
    static void layoutNumberEntryButtons() {
        clearButtons();
        addButton(0, 290, 45, 30, 201, false);
        // The keypad only on the screens that draw it.
        if ((screenId == 7 || screenId == 18 || screenId == 29) && keypadChars != null) {
            for (int i = 0; i < keypadChars.length; i++) {
                // Keys 35 px apart from x 50; keys 5..9 form a second row 30 px lower, so key 9
                // ('0') is at x 190.
                int sx = 50 + (i * (keySpacing + 18));
                int sy = 190 + keypadOffsetY;
                if (i > 4) {
                    sy += 30;
                    sx -= 5 * (keySpacing + 18);
                }
                // The id is the digit: '0' is id 0, '1' is 1.
                addButton(sx - 15, sy - 8, 28, 28, keypadChars[i] - '0', false);
            }
            addButton(195, 290, 45, 30, 202, false);
        }
        layoutChanged = false;
    }

    // ---- the menu tables and their colours ----------------------------------------------------
    // ---- menu tables ------------------------------------------------------------
    //
    // Each list menu is a pair: an item table (int[rows][]) and a params array (int[13], read by
    // GameLogic.applyParams: step, span, count, baseX, baseY, minValue, maxValue, flipped, fadeOut,
    // cursor, fadeMin, wrapping, vertical). Every menu here is a flat list (step 0): row k of the
    // visible window is drawn at (baseX, baseY + k * span / count), and count must not exceed the
    // number of rows whose column 1 is set (layoutItems walks past the end otherwise).
    //
    // Row format, as GameLogic.drawItem and layoutItems read it:
    //   [0] unused, [1] 1 = laid out and reachable by the cursor, [2] 1 = usable (confirm and
    //   isUnlocked need it; 0 draws the row locked: box colour 7), [3] x offset and [4] y offset of
    //   the box, then 4-int elements from [5]:
    //   type 1 box:   {1, unused, image (spriteTable index), colour state (palette triple)}
    //   type 4 text:  {4, text id, drawText flags, y offset of the text top}
    //   type 2/3 sprite {2|3, painter, frame, palette} is not used (painter placeholders are blank
    //   and drawItem calls setPalette on them unchecked); any other type is skipped, and is used
    //   here to carry data ([14] = game index of the game lists, [11] = icon frame of menu 41).
    // Box x = x + [3] + shift of the image (image 0: -60, 1: -39, 2: -63, others 0); box y =
    // y + [4] - height / 2. Text x = x + 2 (x - 7 when mode == 2, +16 with flagE); the text top is
    // y + [4] + text y offset, so -7 centres the bold medium font on the box.
    // Text flags: 4112 = 0x1010 font 1 centred colour 0 (white); 4119 the same in colour 7 (the
    // highlight); 4096 / 4103 font 1 left-aligned white / colour 7 (screen 50).

    // Screen 2, the two big items (buttons 0,95 and 0,140, 160 x 34): 0 Test (37) -> 41 in test mode,
    // 1 Training (72) -> 41 in training mode. startGame sets [1][2] = hasSavedGame() ? 0 : 1.
    static int[][] mainBigItems = {
        {0, 1, 1, -18, 0, 1, 0, 0, 0, 4, 37, 4112, -7},
        {0, 1, 1, -18, 0, 1, 0, 0, 0, 4, 72, 4112, -7},
    };
    // Flat, 2 rows 45 apart from y 112 (box centres), x 78 (box 0..160 with image 0).
    static int[] mainBigParams = {0, 90, 2, 78, 112, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Screen 2, the side list (buttons 0,185+27i, 130 x 23, ids 0..4): 0 Quiz (36) -> 57,
    // 1 Results (39) -> 46, 2 Game guide (40, "new" marker while saveData[690] == 0) -> 52,
    // 3 Options (32) -> 50, 4 Exit (43) -> 72. startGame sets [0][2] = hasSavedGame() ? 0 : 1.
    static int[][] mainSideItems = {
        {0, 1, 1, 0, 0, 1, 0, 2, 0, 4, 36, 4112, -7},
        {0, 1, 1, 0, 0, 1, 0, 2, 0, 4, 39, 4112, -7},
        {0, 1, 1, 0, 0, 1, 0, 2, 0, 4, 40, 4112, -7},
        {0, 1, 1, 0, 0, 1, 0, 2, 0, 4, 32, 4112, -7},
        {0, 1, 1, 0, 0, 1, 0, 2, 0, 4, 43, 4112, -7},
    };
    // Flat, 5 rows 27 apart from y 196, x 63 (box 0..130 with image 2). drawScreen case 2 writes
    // [2] = 5 or 4 from ConditionCheck.
    static int[] mainSideParams = {0, 135, 5, 63, 196, 4096, 4096, 0, 0, 0, 0, 0, 0};
    // The Game family's own settings params; only [9] is written (drawScreen case 2).
    static int[] sideSettingsValues = {0, 0, 1, 0, 0, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Standard list layout of the screens 4, 5, 6, 41, 42, 43, 46: row r is the box
    // (46, 70 + 42 * r, 148, 34), so its touch button is addButton(46, 70 + 42 * r, 148, 34, r, false).
    // x 118 with [3] = -72 puts the 148-wide image-3 box at 46 and the text centre at 120.

    // Screen 5, the training categories 63..67; [8] = box colour of the category (0..4).
    static int[][] categoryItems = {
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 63, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 1, 4, 64, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 2, 4, 65, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 3, 4, 66, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 4, 4, 67, 4112, -7},
    };
    /**
     * 210 / 5 = 42 px rows from 87; a 34 px box centred there starts at 70 + 42 * r.
     */
    static int[] categoryParams = {0, 210, 5, 118, 87, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Screen 4, the five games of category currentGame. enterScreen case 4 fills [8] (box colour
    // = category), [10] text id, [11] text flags and [14] (game index 0..29, a data element the
    // screen's update can read: stage = categoryGameItems[cursor][14]) from levelLayouts, and [2] from
    // isUnlocked(currentGame * 5 + row).
    static int[][] categoryGameItems = {
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 0, 4112, -7, 0, 0, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 1, 4112, -7, 0, 1, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 2, 4112, -7, 0, 2, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 3, 4112, -7, 0, 3, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 4, 4112, -7, 0, 4, 0, 0},
    };
    static int[] categoryGameParams = {0, 210, 5, 118, 87, 4096, 4096, 0, 0, 0, 0, 0, 0};
    // Per category (0..4; 5 = set A, 6 = set B as in listMenuItems / gridMenuItems), three ints
    // per row: text id (the game name, text 0 + game), text flags, game index. Category k holds
    // the games k * 5 .. k * 5 + 4 (entry id k * 5 + row, as isUnlocked and the save slots count).
    static int[][] levelLayouts = {
        {0, 4112, 0, 1, 4112, 1, 2, 4112, 2, 3, 4112, 3, 4, 4112, 4},
        {5, 4112, 5, 6, 4112, 6, 7, 4112, 7, 8, 4112, 8, 9, 4112, 9},
        {10, 4112, 10, 11, 4112, 11, 12, 4112, 12, 13, 4112, 13, 14, 4112, 14},
        {15, 4112, 15, 16, 4112, 16, 17, 4112, 17, 18, 4112, 18, 19, 4112, 19},
        {20, 4112, 20, 21, 4112, 21, 22, 4112, 22, 23, 4112, 23, 24, 4112, 24},
        {0, 4112, 0, 5, 4112, 5, 10, 4112, 10, 15, 4112, 15, 20, 4112, 20},
        {25, 4112, 25, 26, 4112, 26, 27, 4112, 27, 28, 4112, 28, 29, 4112, 29},
    };

    // Screen 6, the variant of the chosen game: 49, 50, 51 (variant 0..2, the save keeps 3 ranks
    // per entry). enterScreen case 6 writes [8] = world colour (currentGame, 5 or 6).
    static int[][] gameItems = {
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 49, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 50, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 51, 4112, -7},
    };
    /**
     * 126 / 3 = 42: the same spacing over three rows.
     */
    static int[] gameMenuState = {0, 126, 3, 118, 87, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Screen 41, the mode menu: 38 Categories -> 5, 70 Bonus games -> 42, 71 Extra games -> 43
    // (drawItem shows 1424..1426, the three tests, for mode 41 variant 1). PuzzleScreens.initModeMenu
    // writes [11] = 11 + i or 17 + i (an icon frame: element 2 is a skipped data element) and
    // [2] of rows 1, 2 from isTrialMode(). The label is element 3.
    static int[][] modeMenuItems = {
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 0, 0, 11, 0, 4, 38, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 0, 0, 12, 0, 4, 70, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 0, 0, 13, 0, 4, 71, 4112, -7},
    };
    static int[] modeMenuParams = {0, 126, 3, 118, 87, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Screen 42, training set A (world 5, entries 25..29, [2] = isLevelCompleted(25 + i)):
    // variants of the games 0, 5, 10, 15, 20 (instructions 495 + slot). [14] = game index.
    static int[][] listMenuItems = {
        {0, 1, 1, -72, 0, 1, 0, 3, 5, 4, 0, 4112, -7, 0, 0, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 5, 4, 5, 4112, -7, 0, 5, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 5, 4, 10, 4112, -7, 0, 10, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 5, 4, 15, 4112, -7, 0, 15, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 5, 4, 20, 4112, -7, 0, 20, 0, 0},
    };
    static int[] listMenuParams = {0, 210, 5, 118, 87, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Screen 43, training set B (world 6, entries 30..34, [2] = isLevelCompleted(30 + i)): the
    // games 25..29. [14] = game index.
    static int[][] gridMenuItems = {
        {0, 1, 1, -72, 0, 1, 0, 3, 6, 4, 25, 4112, -7, 0, 25, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 6, 4, 26, 4112, -7, 0, 26, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 6, 4, 27, 4112, -7, 0, 27, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 6, 4, 28, 4112, -7, 0, 28, 0, 0},
        {0, 1, 1, -72, 0, 1, 0, 3, 6, 4, 29, 4112, -7, 0, 29, 0, 0},
    };
    static int[] gridMenuParams = {0, 210, 5, 118, 87, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Screen 46, the records submenu (header 39): 82 Rating -> 47, 96 Statistics -> 48,
    // 103 Progress -> 49.
    static int[][] recordsItems = {
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 82, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 96, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 103, 4112, -7},
    };
    static int[] recordsParams = {0, 126, 3, 118, 87, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Screen 50, the options (PuzzleScreens.updateSettings: [8] 0/9 box colour, [11] 4096/4103;
    // buttons 0,92+40i, 135 x 40, ids 0..4): 0 music 271 + on/off, 1 effects 272 + on/off,
    // 2 birth date 117 (-> message 464; [2] = hasBirthday() ? 0 : 1), 3 delete progress 52
    // (-> message 59), 4 about 53 (-> 69), 5 default settings 54 (restoreDefaults). 5 of the 6
    // rows are visible; the window scrolls to row 5.
    static int[][] settingsItems = {
        {0, 1, 1, -8, 0, 1, 0, 4, 0, 4, 271, 4096, -7},
        {0, 1, 1, -8, 0, 1, 0, 4, 0, 4, 272, 4096, -7},
        {0, 1, 1, -8, 0, 1, 0, 4, 0, 4, 117, 4096, -7},
        {0, 1, 1, -8, 0, 1, 0, 4, 0, 4, 52, 4096, -7},
        {0, 1, 1, -8, 0, 1, 0, 4, 0, 4, 53, 4096, -7},
        {0, 1, 1, -8, 0, 1, 0, 4, 0, 4, 54, 4096, -7},
    };
    // Flat, 5 rows 40 apart from y 112, x 8 (box 0..135 with image 4, text from x 10).
    static int[] settingsParams = {0, 200, 5, 8, 112, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Screen 51, sound options over a game (buttons 46,102 and 46,140, 148 x 34): 0 music 271,
    // 1 effects 272, each with on/off. PuzzleScreens.updateInGame writes [8] and [11] of
    // ingameItems and moves its cursor; enterScreen / drawScreen case 51 use confirmItems and
    // confirmMenuState: they are the same arrays.
    static int[][] ingameItems = {
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 271, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 272, 4112, -7},
    };
    /**
     * 76 / 2 = 38: rows at 119 and 157, boxes from 102 and 140.
     */
    static int[] ingameParams = {0, 76, 2, 118, 119, 4096, 4096, 0, 0, 0, 0, 0, 0};
    /**
     * The same arrays under another name: a write through either changes both.
     */
    static int[][] confirmItems = ingameItems;
    static int[] confirmMenuState = ingameParams;

    // Screen 13, the pause menu (GameScreens.setupMenu: buttons 46,42+38j, 148 x 34; in test mode
    // row 1 is hidden and the buttons are 0 and 2..6): 0 resume 42, 1 restart 44, 2 game guide 41
    // (-> 52 at the current game), 3 sound 45 (-> 51), 4 how to play 48 (-> 10), 5 main menu 35.
    // All 6 rows are visible; in test mode the pause sets 5 rows over a span of 190 (checkPause).
    static int[][] pauseItems = {
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 42, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 44, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 41, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 45, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 48, 4112, -7},
        {0, 1, 1, -72, 0, 1, 0, 3, 0, 4, 35, 4112, -7},
    };
    /**
     * 228 / 6 = 38 px rows from 59; a 34 px box centred there starts at 42 + 38 * j.
     */
    static int[] pauseParams = {0, 228, 6, 118, 59, 4096, 4096, 0, 0, 0, 0, 0, 0};

    // Screen 67, after the first game (the screen 2 big-item layout, buttons 0,95 and 0,140):
    // 0 progress graphs 103 -> 49, 1 main menu 35 -> 2. updateAfterGameMenu writes [8] 0/9 and [11]
    // 4112/4119.
    static int[][] afterGameItems = {
        {0, 1, 1, -18, 0, 1, 0, 0, 0, 4, 103, 4112, -7},
        {0, 1, 1, -18, 0, 1, 0, 0, 0, 4, 35, 4112, -7},
    };
    /**
     * 90 / 2 = 45: rows at 112 and 157.
     */
    static int[] afterGameParams = {0, 90, 2, 78, 112, 4096, 4096, 0, 0, 0, 0, 0, 0};
    // enterScreen case 67 resets its cursor: the state of the menu it has just applied.
    static int[] currentMenuState = afterGameParams;

    // updateMenu's confirm sound skips row 0 of these two tables unless flagB, and drawItem greys
    // locked sprite elements of every table but defaultBoard. No menu of this game needs either
    // rule (no sprite elements), so they name no table.
    static int[][] boardA = null;
    static int[][] boardB = null;
    static int[][] defaultBoard = null;

    // ---- drawing tables -------------------------------------------------------------------------

    // Box images of the type-1 menu elements: width, height, box type (1 bevel with palette,
    // 2 bevel + gradient with iconTable), rounded flag. 0 big main item, 1 spare, 2 side item,
    // 3 list button, 4 options row, 5 gradient button.
    static int[] spriteTable = {
        160, 34, 1, 1,
        148, 34, 1, 1,
        130, 23, 1, 1,
        148, 34, 1, 1,
        135, 36, 1, 1,
        148, 34, 2, 1,
    };

    // Colour states of the menu boxes and of the text box (drawPanel, paletteBase): border, top
    // fill, lower fill. 0..4 the categories, 5 set A, 6 set B, 7 locked, 8 neutral, 9 highlight.
    static int[] palette = {
        0x0E2A5C, 0x3D7BD9, 0x2C63B8,
        0x0F4A1E, 0x3DB45A, 0x2A9446,
        0x5C2A0E, 0xE08A2E, 0xC8701A,
        0x3A1458, 0x9456D0, 0x7A3EB4,
        0x5C0E14, 0xD84A4A, 0xB83434,
        0x0E4C4C, 0x2EB4B4, 0x1E9696,
        0x4C3C08, 0xC8A028, 0xAA8418,
        0x404040, 0x9A9A9A, 0x848484,
        0x202020, 0x606878, 0x4C5464,
        0xFFFFFF, 0xFFD23C, 0xF0B400,
    };
    // Same layout; drawBevelBox adds a white top line when handed this array.
    static int[] highlightPalette = {
        0xFFFFFF, 0x6FA0F0, 0x4F86D9,
        0xFFFFFF, 0x6CD888, 0x4CBC68,
        0xFFFFFF, 0xF4AE5C, 0xE08A2E,
        0xFFFFFF, 0xB888EC, 0x9C66D8,
        0xFFFFFF, 0xF07878, 0xD85454,
        0xFFFFFF, 0x5CD8D8, 0x38BEBE,
        0xFFFFFF, 0xE8C458, 0xD0A830,
        0xFFFFFF, 0xB8B8B8, 0xA0A0A0,
        0xFFFFFF, 0x8890A0, 0x707888,
        0xFFFFFF, 0xFFE680, 0xFFD23C,
    };
    // Type-2 (gradient) boxes: border, gradient from, gradient to.
    static int[] iconTable = {
        0x0E2A5C, 0x6FA0F0, 0x2C63B8,
        0x0F4A1E, 0x6CD888, 0x2A9446,
        0x5C2A0E, 0xF4AE5C, 0xC8701A,
        0x3A1458, 0xB888EC, 0x7A3EB4,
        0x5C0E14, 0xF07878, 0xB83434,
        0x0E4C4C, 0x5CD8D8, 0x1E9696,
        0x4C3C08, 0xE8C458, 0xAA8418,
        0x404040, 0xB8B8B8, 0x848484,
        0x202020, 0x8890A0, 0x4C5464,
        0xFFFFFF, 0xFFE680, 0xF0B400,
    };
    // drawCardHeader: line colour, bar fill (third int unused), per colour index 0..9. The title
    // is drawn in textColors[index], so the bar is dark except for index 1 (black text).
    static int[] headerColors = {
        0x6FA0F0, 0x123C7A, 0,
        0x3D7BD9, 0xDCE8F8, 0,
        0x3DB45A, 0x14502A, 0,
        0xE08A2E, 0x5C300C, 0,
        0x9456D0, 0x301050, 0,
        0xD84A4A, 0x501418, 0,
        0x2EB4B4, 0x0C4646, 0,
        0xC8A028, 0x44360A, 0,
        0x9A9A9A, 0x303030, 0,
        0x5CD8D8, 0x10304C, 0,
    };
    // drawGradientBackground backgrounds (top, bottom) per index: 0 main menus, 1..4 categories, 5 set A,
    // 6 set B, 7..9 further themes.
    static int[] gradientColors = {
        0x1C4A8C, 0x08162E,
        0x1E6E34, 0x06200E,
        0x8C4A14, 0x2A1204,
        0x5A2A8C, 0x160A2A,
        0x8C1E24, 0x2A0608,
        0x1A7272, 0x062222,
        0x7A6414, 0x241C04,
        0x4A4A4A, 0x141414,
        0x2C3442, 0x0A0C12,
        0x1A6E8C, 0x06202A,
    };
    // Loader bar colour per theme index.
    static int[] barColors = {
        0x3D7BD9, 0x3DB45A, 0xE08A2E, 0x9456D0, 0xD84A4A,
        0x2EB4B4, 0xC8A028, 0x9A9A9A, 0x606878, 0xFFD23C,
    };
    // Line height of each font nibble (flags >> 12), taken from the fonts drawText uses, so the
    // text box pages by whole lines.
    static int[] lineHeights = fontLineHeights();

    /** The line height of each of the 16 font nibbles (15 when a font cannot be had). */
    static int[] fontLineHeights() {
        int[] heights = new int[16];
        for (int i = 0; i < 16; i++) {
            try {
                // At least 1, so a font reporting height 0 still pages forward.
                heights[i] = Math.max(1, fontOf(i << 12).getHeight());
            } catch (Throwable t) {
                // Any Throwable, errors included, gives 15.
                heights[i] = 15;
            }
        }
        return heights;
    }

    // ---- other tables the menu screens read ---------------------------------------------------

    // Digit keypad labels, two rows of five; key i is typed as keypadChars[i] (pressedKey i + 1).
    static char[] keypadChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
    // Name keyboard (screen 54), 4 rows of 9; ' ' cells are skipped by the cursor.
    static char[] keyboardChars = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
        'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
        'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '-',
        '1', '2', '3', '4', '5', '6', '7', '8', '9',
        // Row 4, the action row that a tap on 201 / 202 selects: OK (column 1) and Del (column 5),
        // as drawNameEntry labels them. The cursor skips the blanks when it moves along it.
        ' ', '>', ' ', ' ', ' ', '<', ' ', ' ', ' ',
    };
    // Date entry field colours: normal, focused.
    static int[] fieldColors = {0x2C63B8, 0xF0B400};
    // Screen 52 tabs: tabs 0..4 (the categories) hold pairs {0, page}, tab 5 (set A, never
    // searched) and tab 6 (set B) triples {0, page, 0}; page = entry shown with text 0 + page.
    static int[][] menuTables = {
        {0, 0, 0, 1, 0, 2, 0, 3, 0, 4},
        {0, 5, 0, 6, 0, 7, 0, 8, 0, 9},
        {0, 10, 0, 11, 0, 12, 0, 13, 0, 14},
        {0, 15, 0, 16, 0, 17, 0, 18, 0, 19},
        {0, 20, 0, 21, 0, 22, 0, 23, 0, 24},
        {0, 0, 0, 0, 5, 0, 0, 10, 0, 0, 15, 0, 0, 20, 0},
        {0, 25, 0, 0, 26, 0, 0, 27, 0, 0, 28, 0, 0, 29, 0},
    };
    // Progress graphs (screen 49), per graphType 0..8: title text, line and point colours.
    // 0 standard test, 1 categories (bars), 2..6 the categories, 7 test A, 8 test B.
    static int[] graphTitles = {1424, 38, 63, 64, 65, 66, 67, 1425, 1426};
    /**
     * Indexed by graphType; 2..6 are the categories, which drawPanel also uses for its bars.
     */
    static int[] graphLineColors = {
        0xFFD23C, 0xFFFFFF, 0x3D7BD9, 0x3DB45A, 0xE08A2E, 0x9456D0, 0xD84A4A, 0x2EB4B4, 0xC8A028,
    };
    static int[] graphPointColors = {
        0xFFFFFF, 0xFFD23C, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
    };
    // One entry per category shown in the category panels (only the length is read).
    static int[] graphCategories = {0, 1, 2, 3, 4};

    // ---- the games' data tables ------------------------------------------------------------------
    // ---- tables ----

    // GameLogic.drawBackground(g, x, y, index): 3 ints per background (from colour, to colour,
    // direction 0..3 of fillGradient), backgrounds 0..11 (GameScreens draws index 11).
    static int[] backgroundColors = {
        0x2C63B8, 0x9CC8F0, 0,  0x3DB45A, 0xC8F0B4, 0,  0xE08A2E, 0xF8D8A0, 0,
        0x9456D0, 0xDCC8F4, 0,  0xD84A4A, 0xF8C0C0, 0,  0x2EB4B4, 0xB4F0F0, 0,
        0xC8A028, 0xF8ECB0, 0,  0x404858, 0xA0A8B8, 0,  0x1E3C78, 0x5A8CD2, 0,
        0x285A28, 0x78B478, 0,  0x7A3C14, 0xD29A5A, 0,  0x10284C, 0x4C7CC0, 0,
    };
    // GameScreens.bonusPoints: per game (stage 0..34, the rows of levelData[22]) 9 score steps:
    // level band 0..32, 33..65, 66..99 for the normal run, then the same for gameMode 2, then for
    // gameMode 1 with a sub-mode. A right answer adds about step/10 levels (updateLevelValue).
    static int[][] bonusTable = {
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
        {40, 30, 20, 40, 30, 20, 40, 30, 20},
    };
    // GameScreens.resolveRound: per game (stage 0..34) the reward ticks of a right answer at
    // level 0 and level 100, normal run [0],[1] and versus/test run [2],[3].
    static int[][] rewardTable = {
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
        {100, 150, 100, 150},
    };
    // Odd word out (Minigames.setupOddWord): {first text id, word count} per category; the words
    // of one category are consecutive text ids (the same five groups as wordTextBase).
    static int[][] categories = {{560, 10}, {570, 10}, {580, 10}, {590, 10}, {600, 10}};
    // Date entry (PuzzleScreens): day, month, year; initDateEntry fills it from dateDigits.
    static int[] dateValues = {1, 1, 1980};
    // GameLogic.initRound, round 0 of mode 0: the five games of the first run, one per category
    // (game k * 5 + slot, as saveData[312..] stores them).
    static int[] defaultOpponents = {0, 5, 10, 15, 20};
    // Minigames.fillPath: dx, dy and the side of the neighbour cell that faces back, for the
    // steps left, up, right, down (PipeTile sides: 0 left, 1 up, 2 right, 3 down).
    static int[] directions = {-1, 0, 2, 0, -1, 3, 1, 0, 0, 0, 1, 1};
    // Minigames.computeResult: weights of the 4 grades (notes, accuracy, combo, rating); they
    // sum to 5, so the weighted total / 5 is the average grade 0..3.
    static int[] gradeWeights = {2, 1, 1, 1};
    // GameScreens.startNumberEntry: numeric entry time in ms per stageSize 0..2.
    static int[] inputTimes = {3000, 2500, 2000};

    // Tilt maze (screen 62, GameLogic.loadLevel): w, h, w * h lattice cells ('-' wall on the
    // top edge, '|' on the left edge, '+' both, '.' none; the outer row and column are the
    // frame), then start column, start row, end column, end row (cells 0..w-2). w odd, h = w,
    // at most 28 interior walls. Each maze was checked to be solvable from every start drop.
    // 6x6 cells, 4 interior walls, solved in 1 turns
    static final byte[] TILT_A = ("\7\7"
        + "......."
        + "......."
        + "....-.."
        + ".|....."
        + "......."
        + "..+...."
        + "......."
        + "\4\2\5\0").getBytes();
    // 6x6 cells, 6 interior walls, solved in 2 turns
    static final byte[] TILT_B = ("\7\7"
        + "......."
        + "...--.."
        + "....|.."
        + ".....-."
        + ".|...-."
        + "......."
        + "......."
        + "\5\2\0\1").getBytes();
    // 6x6 cells, 8 interior walls, solved in 2 turns
    static final byte[] TILT_C = ("\7\7"
        + "......."
        + "...|..."
        + "..-|..."
        + "...-..."
        + ".|--..."
        + "....|.."
        + "......."
        + "\4\3\3\5").getBytes();
    // 6x6 cells, 10 interior walls, solved in 4 turns
    static final byte[] TILT_D = ("\7\7"
        + "......."
        + "..|...."
        + ".....+."
        + ".|+...."
        + ".+....."
        + "...||.."
        + "......."
        + "\4\0\0\2").getBytes();
    // 6x6 cells, 12 interior walls, solved in 4 turns
    static final byte[] TILT_E = ("\7\7"
        + "......."
        + "..-|..."
        + "..-.--."
        + "....-.."
        + ".-..|+."
        + ".-..|.."
        + "......."
        + "\4\3\3\1").getBytes();
    // 8x8 cells, 12 interior walls, solved in 3 turns
    static final byte[] TILT_F = ("\11\11"
        + "........."
        + "......-|."
        + ".|......."
        + "......+.."
        + "...|....."
        + ".-...-..."
        + "....|.|.."
        + "..|.-...."
        + "........."
        + "\2\5\1\5").getBytes();
    // 8x8 cells, 14 interior walls, solved in 4 turns
    static final byte[] TILT_G = ("\11\11"
        + "........."
        + ".....--.."
        + ".-...|..."
        + "..|..|-.."
        + ".|.....|."
        + "..+......"
        + "...|....."
        + "...|..-.."
        + "........."
        + "\1\3\3\0").getBytes();
    // 8x8 cells, 16 interior walls, solved in 7 turns
    static final byte[] TILT_H = ("\11\11"
        + "........."
        + "........."
        + "...|-|..."
        + "....-...."
        + ".|..+...."
        + ".|.....-."
        + ".+..+...."
        + ".|.-..|.."
        + "........."
        + "\3\3\6\0").getBytes();
    // 8x8 cells, 18 interior walls, solved in 6 turns
    static final byte[] TILT_I = ("\11\11"
        + "........."
        + ".-......."
        + ".......-."
        + "...|-..-."
        + "..--.|.-."
        + "..|.+...."
        + ".-....+-."
        + ".-.|....."
        + "........."
        + "\5\4\3\0").getBytes();
    // 8x8 cells, 20 interior walls, solved in 7 turns
    static final byte[] TILT_J = ("\11\11"
        + "........."
        + "....-|-.."
        + ".--..-..."
        + ".-|.|...."
        + "..|..+.-."
        + "..|-....."
        + "..+....|."
        + ".||......"
        + "........."
        + "\5\1\5\7").getBytes();
    // 8x8 cells, 22 interior walls, solved in 6 turns
    static final byte[] TILT_K = ("\11\11"
        + "........."
        + "...-..-.."
        + ".-.|+...."
        + "..|.-...."
        + ".-.|....."
        + "..-.+-.-."
        + "....-.-.."
        + ".-|.|||.."
        + "........."
        + "\1\1\3\5").getBytes();
    // 8x8 cells, 24 interior walls, solved in 10 turns
    static final byte[] TILT_L = ("\11\11"
        + "........."
        + "..|...+.."
        + ".|.-....."
        + ".|...+..."
        + "..-.|..+."
        + "..-|-|-.."
        + ".||.|.-.."
        + "..|..-|.."
        + "........."
        + "\2\5\1\2").getBytes();
    // Row = level. loadLevel rerolls up to index + 8 and pickStage may start at level 100
    // (skillLevels / 10), so 112 rows; neighbouring rows alternate between two mazes of a band.
    static byte[][] levelStages = {
        TILT_A, TILT_B, TILT_A, TILT_B, TILT_A, TILT_B, TILT_A, TILT_B,
        TILT_A, TILT_B, TILT_B, TILT_C, TILT_B, TILT_C, TILT_B, TILT_C,
        TILT_B, TILT_C, TILT_B, TILT_C, TILT_C, TILT_D, TILT_C, TILT_D,
        TILT_C, TILT_D, TILT_C, TILT_D, TILT_C, TILT_D, TILT_D, TILT_E,
        TILT_D, TILT_E, TILT_D, TILT_E, TILT_D, TILT_E, TILT_D, TILT_E,
        TILT_E, TILT_F, TILT_E, TILT_F, TILT_E, TILT_F, TILT_E, TILT_F,
        TILT_E, TILT_F, TILT_F, TILT_G, TILT_F, TILT_G, TILT_F, TILT_G,
        TILT_F, TILT_G, TILT_F, TILT_G, TILT_G, TILT_H, TILT_G, TILT_H,
        TILT_G, TILT_H, TILT_G, TILT_H, TILT_G, TILT_H, TILT_H, TILT_I,
        TILT_H, TILT_I, TILT_H, TILT_I, TILT_H, TILT_I, TILT_H, TILT_I,
        TILT_I, TILT_J, TILT_I, TILT_J, TILT_I, TILT_J, TILT_I, TILT_J,
        TILT_I, TILT_J, TILT_J, TILT_K, TILT_J, TILT_K, TILT_J, TILT_K,
        TILT_J, TILT_K, TILT_J, TILT_K, TILT_K, TILT_L, TILT_K, TILT_L,
        TILT_K, TILT_L, TILT_K, TILT_L, TILT_K, TILT_L, TILT_L, TILT_L,
    };
    // GameScreens.drawGridRow: the row's marked entries (markedCount of them); a buffer.
    static int[] markedIndices = new int[10];
    // PuzzleScreens equations: pairs {symbol, priority} for codes 0..7: 0 unpicked slot,
    // 1 +, 2 -, 3 *, 4 / (drawn as #), 5 (, 6 ), 7 =. Brackets and = have priority 0, so a new
    // term next to them is never bracketed; * and / bind tighter than + and -.
    static char[] operatorTable = {'?', 0, '+', 1, '-', 1, '*', 2, '/', 2, '(', 0, ')', 0, '=', 0};
    // GameLogic.initRound: candidate games per pool. Rows 0..4 (categories) use columns 1, 3, 5, 7, 9;
    // rows 5 and 6 (test A / test B) use columns 1, 4, 7, 10, 13: the games of set A (levelLayouts
    // row 5) and of set B (row 6).
    static int[][] opponentPool = {
        {0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 0, 0, 0, 0},
        {0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 0, 0, 0, 0},
        {0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 0, 0, 0, 0},
        {0, 15, 0, 16, 0, 17, 0, 18, 0, 19, 0, 0, 0, 0, 0},
        {0, 20, 0, 21, 0, 22, 0, 23, 0, 24, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 5, 0, 0, 10, 0, 0, 15, 0, 0, 20, 0},
        {0, 25, 0, 0, 26, 0, 0, 27, 0, 0, 28, 0, 0, 29, 0},
    };
    // GameLogic.initRound: scripted games. Rows 0..4: row i, column = run number 1..4 of mode 0;
    // rows 5 and 6: the first two runs of modes 1 and 2 (columns 0..2, then 3, 4 and 0..2).
    static int[][] opponentSets = {
        {0, 1, 2, 3, 4},
        {5, 6, 7, 8, 9},
        {10, 11, 12, 13, 14},
        {15, 16, 17, 18, 19},
        {20, 21, 22, 23, 24},
        {0, 5, 10, 15, 20},
        {25, 26, 27, 28, 29},
    };
    // GameScreens.drawGridRow: frame offsets added to tile symbols (paletteShiftCount of them);
    // a buffer.
    static int[] paletteShifts = new int[10];
    // Balance (screen 64): part sizes, smallest first (drawPair draws id k as 6 + 4k pixels).
    // With 1 every total is reachable; totals 5..40 split into at most 6 parts (isValidTotal).
    static int[] partSizes = {1, 2, 3, 5, 10};
    // Pipes (Minigames.drawPipes): colour of pipe 0..7.
    static int[] pipeColors = {
        0xE03030, 0x3060E0, 0x30B040, 0xF0C020, 0xA040D0, 0xF08020, 0x20C0C0, 0xF060B0,
    };
    // GameScreens.drawAnswerFeedback: four labels drawn over the result of game 11. Their meaning is
    // not known; they are left blank.
    static String[] resultLabels = {"", "", "", ""};
    // Launch mode 4 (GameLogic.enterScreen case 0): per selectable slot a pair {slot, bit};
    // the bit (entry % 32) goes into screenParams[3].
    static int[] slotPairs = {
        0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7,
        8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15,
        16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23,
        24, 24, 25, 25, 26, 26, 27, 27, 28, 28, 29, 29, 30, 30, 31, 31,
        32, 32, 33, 33, 34, 34, 35, 35, 36, 36, 37, 37, 38, 38, 39, 39,
    };
    // Minigames.computeScores: per gameType (screen id 0..69; gameSlotOf counts games from
    // screen 8) [0] type (3 = thresholds by level band), [1..9] low/middle/high note-total
    // thresholds for levels 0..32, 33..65, 66..99.
    static int[][] songTable = {
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
        {3, 5, 10, 15, 8, 15, 22, 10, 20, 30},
    };
    // GameScreens.isSpecialGame: game screens with the special handling (28, 36, 38, as
    // compared in updateSelector / drawGridRow).
    static int[] specialGames = {28, 36, 38};
    // GameLogic.initStage: first level of each stage of a run; [3] is the level count.
    static int[] stageLevels = {0, 34, 67, 100};
    // GameScreens.drawAnswerFeedback / drawGridRowAt: frames spent in the answer state, per
    // stateIndex (only 0 is used); a buffer.
    static int[] stateTimers = new int[4];
    // Tile board (screen 28): frames of sprite 18 per tile set (sets 1.. in levelData[14] are
    // 1-based); the sets follow each other in the sheet (147 frames, 146 = cursor).
    static int[] tileSetSizes = {12, 12, 12, 12};
    // Quiz (screens 57/58): indexed by text id - 125: question ids 125, 127, ..., 223 and their
    // answer texts 126, ..., 224 both hold the right answer, 1 = yes, 0 = no (confirmChoice: the
    // Yes / No of drawYesNo).
    static int[] answers = {
        1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0,
        1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1,
        1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1,
        0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0,
        1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1,
    };
    // Balance (screen 64): per level; above 5 the result screen tilts the two pans.
    static int[] levels = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
        11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
    };
    // Pieces (screen 33): what the row shows, alternating piece set (0 = whole, 1 and 2 = its
    // two parts) and sign (sprite 12 frame 12 + code: 0 +, 1 -, 2 =).
    static int[][] sequences = {
        {1, 0, 2, 2, 0},
        {2, 0, 1, 2, 0},
        {0, 1, 1, 2, 2},
        {0, 1, 2, 2, 1},
    };
    // Odd word out: pairs {level limit, word count}; the first limit above the level wins.
    static int[] wordCountByLevel = {25, 3, 50, 4, 75, 5, 1000, 6};
    // Anagram (screen 35): {first text id, word count} per group (levelData[20] picks 0..1);
    // the words of a group have different letters.
    static int[][] wordGroups = {{610, 6}, {620, 6}};
    // Word memory (screen 27): first text id of each group of 10 words; the groups must be
    // consecutive (setupPuzzle counts from wordTextBase[0]).
    static int[] wordTextBase = {560, 570, 580, 590, 600};
    // Options: the table handed to openConfirmDialog (stored in worldScores, not read).
    static int[] worldScoreTable = new int[5];
    // Triangles (screen 29, Minigames.startRound): last shape index of each 11-level band
    // (levels 0..11 pick shapes 0..[0], then [k-1]..[k] inclusive); every band offers 3 shapes.
    // levelData[15] must hold at least 20 shapes (ids 0..19), easiest first.
    static int[] shapeLevelBounds = {2, 4, 6, 8, 10, 12, 14, 16, 19};

    // ==== menus, game flow, pause, exit ====

    /** Minigame screen of each game index 0..29 (stage). */
    static final int[] gameScreens = {8, 9, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28, 29,
        30, 32, 33, 34, 35, 36, 37, 38, 39, 62, 63, 64, 65};
    /** Screen of the chosen minigame (GameScreens compares it with 28, 36 and 38). */
    static int gameScreen = -1;
    /** The minigame has been entered and not yet left for good: its overlays come back to it. */
    static boolean gameRunning;
    /** The next switch to this screen goes back to it without running its enter. */
    static int resumeTarget = -1;
    /** The screen the pause menu was opened from: the minigame or its number entry 7. */
    static int pausedScreen = -1;
    /** The screen a dialog (40, 53) was opened from. */
    static int dialogReturn = -1;
    /** The welcome (message 104) was shown on the title: loading the menus does not show it again. */
    static boolean welcomeShown;
    /** Set by runMenu: Back was used (right soft key or the 202 key). */
    static boolean menuBack;
    /** Set by runMenu: GameLogic.updateMenu's answer, 1 past the last row, -1 before the first. */
    static int menuEdge;

    /**
     * Leaves the current screen for target. A minigame's data stays while an overlay runs over it
     * (number entry, instructions, feedback, pause and the pause's pages and dialogs); when the game
     * is left for good its own leave frees it, also when that happens from an overlay.
     */
    static void leaveScreen(int target) {
        // The game's data stays when the game is running and the target is the game itself or one
        // of its overlays.
        boolean stays = gameRunning && (target == gameScreen || isGameOverlay(target));
        if (gameRunning && !stays) {
            gameRunning = false;
            // Left for good from an overlay: the updateState below runs the overlay's leave, so
            // the game's own leave is run separately first.
            if (previousScreen != gameScreen) {
                leaveGame();
            }
        }
        // Skipped only when the game hands over to an overlay; an overlay going back to the game,
        // or on to another overlay, still runs its own leave.
        if (!stays || previousScreen != gameScreen) {
            GameLogic.updateState();
        }
    }

    /** Runs the minigame's leave (its data is freed) while another screen is being left. */
    static void leaveGame() {
        int left = previousScreen;
        // updateState runs the leave of previousScreen, so it is pointed at the game for the call
        // and restored after.
        previousScreen = gameScreen;
        GameLogic.updateState();
        previousScreen = left;
        gameRunning = false;
    }

    /** The screens drawn over a running minigame. */
    static boolean isGameOverlay(int n) {
        return n == 7 || n == 10 || n == 11 || n == 13 || n == 40 || n == 51 || n == 52 || n == 53;
    }

    /** Enters the screen just switched to, unless it is one being returned to (resumeScreen). */
    static void enterTarget() {
        if (screenId == resumeTarget) {
            // Cleared either way, so a stale target cannot skip a later, fresh entry.
            resumeTarget = -1;
            return;
        }
        resumeTarget = -1;
        // A screen entered afresh shows its banner before its content.
        contentVisible = false;
        GameLogic.enterScreen();
        // Set only after a fresh entry of the game screen; a resume leaves it as it was.
        if (screenId == gameScreen) {
            gameRunning = true;
        }
    }

    /** Goes back to screen n as it was left: its enter does not run, it lays its keys out again. */
    static void resumeScreen(int n) {
        resumeTarget = n;
        // The overlay replaced the buttons, so the resumed screen lays its own out again.
        layoutChanged = true;
        setScreen(n);
    }

    /** A tap on the key id was released this frame. */
    static boolean tapped(int id) {
        return touchReleased && touchedButton != null && touchedButton.id == id;
    }

    /**
     * A list menu: applies it, moves its cursor (GameLogic.updateMenu), takes taps on its rows (the
     * touch id is the row) and marks the cursor row with the highlight colour (9) while the other rows
     * keep colour (-1: each row its own index). Returns the row chosen, or -1; a row whose column 2
     * is 0 is locked and cannot be chosen. Sets menuBack and menuEdge.
     */
    static int runMenu(int[][] items, int[] params, int colour) {
        GameLogic.applyParams(items, params);
        // 131072 is the Back soft key.
        menuBack = isKeyPressed(131072) || tapped(202);
        menuEdge = 0;
        int chosen = -1;
        // A touch on a row moves the cursor on the press frame and chooses on the release frame;
        // rows whose column 1 is 0 ignore touches.
        if (!menuBack && touchedButton != null && touchedButton.id < items.length && items[touchedButton.id][1] != 0) {
            if (cursor != touchedButton.id) {
                // The sound plays only when the cursor changes, so the release frame of the same
                // tap is silent.
                playSound(20);
            }
            cursor = touchedButton.id;
            // Written back so applyParams keeps the tapped row next frame.
            params[9] = cursor;
            if (touchReleased) {
                chosen = cursor;
            }
        } else if (!menuBack) {
            menuEdge = GameLogic.updateMenu();
            // 263184: fire, 5 or the left soft key.
            if (isKeyPressed(263184)) {
                chosen = cursor;
            }
        }
        // A locked row can hold the cursor but is never returned.
        if (chosen >= 0 && items[chosen][2] == 0) {
            chosen = -1;
        }
        // Rows are recoloured every frame, so the highlight follows the cursor at once.
        markRows(items, cursor, colour, true);
        return chosen;
    }

    /** Colours a menu's rows: the cursor row highlighted when the menu has the focus. */
    static void markRows(int[][] items, int row, int colour, boolean focused) {
        for (int r = 0; r < items.length; r++) {
            boolean on = focused && r == row;
            // Elements are 4 ints from index 5; k + 3 < length stops before a partial element.
            for (int k = 5; k + 3 < items[r].length; k += 4) {
                if (items[r][k] == 1) {
                    // colour -1 gives row r colour r: the categories in order.
                    items[r][k + 3] = on ? 9 : colour < 0 ? r : colour;
                }
                if (items[r][k] == 4) {
                    // 4119 is the same text in colour 7.
                    items[r][k + 2] = on ? 4119 : 4112;
                }
            }
        }
    }

    /** Screens 1 (logo), 66 (splash) and 3 (title): on after a while or a key; the title waits for one. */
    static void updateIntro() {
        int tick = getTick();
        boolean any = keysPressed != 0 || touchReleased;
        // 30 frames is about 1.5 s; a key counts only after 5 frames, so a press from before does
        // not skip the logo.
        if (screenId == 1 && (tick > 30 || tick > 5 && any)) {
            setScreen(66);
        }
        // 50 frames, about 2.5 s; keys after 10.
        if (screenId == 66 && (tick > 50 || tick > 10 && any)) {
            setScreen(3);
        }
        // A tap counts only once the fade has ended.
        if (screenId == 3 && (GameLogic.isReady() || fadeLevel == 0 && touchReleased)) {
            setScreen(0);
        }
    }

    /**
     * Screen 2, the main menu: the two big items (Test, Training) and the side list (Quiz, Results,
     * Game guide, Options, Exit; 5, 4 or 3 of them as ConditionCheck says). Moving past either end of
     * one list moves the focus to the other; a tap focuses the list it hits. The right soft key exits.
     */
    static void updateMainMenu() {
        if (getTick() == 0) {
            // Side rows 1 and 2 as ConditionCheck allows: five items, four (row 2 off) or three
            // (rows 1 and 2 off).
            boolean five = ConditionCheck.hasFiveMenuItems();
            boolean four = !five && ConditionCheck.hasFourMenuItems();
            mainSideItems[1][1] = five || four ? 1 : 0;
            mainSideItems[2][1] = five ? 1 : 0;
            mainSideParams[2] = five ? 5 : four ? 4 : 3;
            mainMenuFocused = true;
            switchMode(2);
        }
        TouchEvent t = touchedButton;
        // A tapped button's onPress flag says which list it belongs to (true the big items); the
        // focus moves there before the menu runs.
        if (t != null && t.id < 5 && t.onPress != mainMenuFocused) {
            mainMenuFocused = t.onPress;
        }
        int[][] items = mainMenuFocused ? mainBigItems : mainSideItems;
        int[] params = mainMenuFocused ? mainBigParams : mainSideParams;
        int row = runMenu(items, params, 0);
        // The list without the focus is drawn with no highlight.
        markRows(mainMenuFocused ? mainSideItems : mainBigItems, 0, 0, false);
        if (menuBack) {
            setScreen(72);
            return;
        }
        if (menuEdge != 0) {
            // Past the end of one list: the other list gets the focus, at its near end.
            int[][] other = mainMenuFocused ? mainSideItems : mainBigItems;
            int[] otherParams = mainMenuFocused ? mainSideParams : mainBigParams;
            int otherRow = menuEdge > 0 ? 0 : other.length - 1;
            // Skips rows that cannot be reached, walking in from the end entered.
            while (other[otherRow][1] == 0) {
                otherRow -= menuEdge;
            }
            // The list left keeps its cursor at the end it was left by.
            params[9] = menuEdge > 0 ? items.length - 1 : 0;
            otherParams[9] = otherRow;
            mainMenuFocused = !mainMenuFocused;
            return;
        }
        if (row < 0) {
            return;
        }
        if (items == mainBigItems) {
            // 0 the tests, 1 training: the mode menu shows the one or the other.
            gameMode = row == 0 ? 1 : 0;
            variant = gameMode;
            openScreen(41);
        } else if (row == 0) {
            openScreen(57);
        } else if (row == 1) {
            openScreen(46);
        } else if (row == 2) {
            openScreen(52);
        } else if (row == 3) {
            openScreen(50);
        } else {
            setScreen(72);
        }
    }

    /** Screen 41: training (categories, set A, set B) or, after Test, the three tests. */
    static void updateModeMenu() {
        if (getTick() == 0) {
            switchMode(41);
            // Back (202) is added once, on the screen's first frame.
            addButton(195, 290, 45, 30, 202, false);
        }
        int row = runMenu(modeMenuItems, modeMenuParams, 0);
        if (menuBack) {
            closeMenu();
        } else if (row >= 0 && gameMode != 1) {
            openScreen(row == 0 ? 5 : row == 1 ? 42 : 43);
        } else if (row >= 0) {
            // gameMode 1: row = the test (subMode 0..2), started by startTest.
            startTest(row);
        }
    }

    /** Screen 5: the five categories; a category opens its game list 4. */
    static void updateCategoryMenu() {
        if (getTick() == 0) {
            switchMode(5);
        }
        // -1: each category row keeps its own colour.
        int row = runMenu(categoryItems, categoryParams, -1);
        if (menuBack) {
            closeMenu();
        } else if (row >= 0) {
            currentGame = row;
            openScreen(4);
        }
    }

    /** Screens 4 (a category's games), 42 (set A) and 43 (set B): a game opens its menu 6. */
    static void updateGameList() {
        int[][] items = screenId == 4 ? categoryGameItems : screenId == 42 ? listMenuItems : gridMenuItems;
        int[] params = screenId == 4 ? categoryGameParams : screenId == 42 ? listMenuParams : gridMenuParams;
        if (getTick() == 0) {
            switchMode(screenId);
            GameLogic.applyParams(items, params);
            clearButtons();
            addMenuTouchAreas(true);
        }
        // Rows are coloured by category, set A (5) or set B (6).
        int row = runMenu(items, params, screenId == 4 ? currentGame : screenId == 42 ? 5 : 6);
        if (menuBack) {
            closeMenu();
        } else if (row >= 0) {
            // Column 14 holds the game index.
            selectGame(items[row][14]);
            openScreen(6);
        }
    }

    /**
     * The game index chosen in a list (or by a test): the fields that name the running game.
     * Its world is its category 0..4, or 5 / 6 in set A / set B (and tests A / B); its entry
     * world * 5 + slot counts its plays and ranks (gameType = 8 + entry).
     */
    static void selectGame(int game) {
        stage = game;
        gameScreen = gameScreens[game];
        int world = game / 5;
        int slot = game % 5;
        // Set A (gameMode 2, or test A): game 10 is world 5, slot 2, gameType 8 + 25 + 2 = 35.
        if (gameMode == 2 || gameMode == 1 && subMode == 1) {
            world = 5;
            slot = game / 5;
        } else if (gameMode == 3 || gameMode == 1 && subMode == 2) {
            world = 6;
            slot = game - 25;
        }
        currentGame = world;
        selectorBase = world;
        textColor = world;
        theme = world;
        stageId = game;
        guideGame = game;
        itemStyle = world;
        // In a category list game 12 is world 2, slot 2, gameType 20.
        gameType = 8 + world * 5 + slot;
    }

    /** Screen 6: the chosen game's level (0..2); choosing one loads the game. */
    static void updateGameMenu() {
        if (getTick() == 0) {
            switchMode(6);
        }
        int row = runMenu(gameItems, gameMenuState, currentGame);
        if (menuBack) {
            closeMenu();
        } else if (row >= 0) {
            stageSize = row;
            stageIndex = row;
            // Launch mode 4 makes the loader load this game.
            launchMode = 4;
            setScreen(0);
        }
    }

    /** Screen 60, the game's card after loading: a key or a tap starts the game with its instructions. */
    static void updateTitleCard() {
        if (GameLogic.isReady() || touchReleased) {
            // The run starts before 10, so the instructions' first frame finds it set up.
            startRun();
            setScreen(10);
        }
    }

    /** A new run of the chosen game: its clock and the counters its rounds add to. */
    static void startRun() {
        GameLogic.initStage();
        streak = 0;
        bestStreak = 0;
        answerPoints = 0;
        levelBonus = 0;
        fastCount = 0;
        slowCount = 0;
        normalCount = 0;
        rightAnswers = 0;
        wrongAnswers = 0;
        rewardTotal = 0;
        gauge = 0;
        pendingSelect = 0;
        result = 0;
        elapsed = 0;
        timerFrozen = false;
        // updateTimer's base starts here, so time spent before the run is not taken off the
        // timers.
        resetTimer();
    }

    /** Screen 10, the instructions: a key or a tap starts the game, or goes back to it from pause. */
    static void updateInstructions() {
        if (GameLogic.isReady() || touchReleased) {
            if (gameRunning) {
                // From the pause the game is resumed, not entered again; pausedScreen may be the
                // number entry 7.
                resumeScreen(pausedScreen >= 0 ? pausedScreen : gameScreen);
            } else {
                setScreen(gameScreen);
            }
        }
    }

    /** Screen 11, the feedback on an answer: after 15 frames the game goes on with its next round. */
    static void updateFeedback() {
        if (getTick() == 0) {
            // Frame 2 for a right answer, 3 otherwise.
            resultFrame = result == 1 ? 2 : 3;
        }
        // 15 frames, about 0.75 s.
        if (getTick() >= 15) {
            result = 0;
            // The game builds its next round when it resumes.
            needsSetup = true;
            resumeScreen(gameScreen);
        }
    }

    /** Screen 12, time up: in training the result 25 follows after a moment (or a key). */
    static void updateTimeUp() {
        int tick = getTick();
        // 40 frames, about 2 s; keys after 10.
        if (gameMode != 1 && (tick > 40 || tick > 10 && (keysPressed != 0 || touchReleased))) {
            setScreen(25);
        }
        // gameMode 1: the next game of the test or its result.
        if (gameMode == 1) {
            updateTestTimeUp();
        }
    }

    /** Screen 25, a training game's result: once "press a key" shows, back to the list it came from. */
    static void updateResult() {
        if (getTick() == 0) {
            screenStartTime = System.currentTimeMillis();
            // Under the bubble's page keys, the rest of the screen is one tap area.
            buttons.insertElementAt(new TouchEvent(0, 0, 240, 320, 201, false), 0);
        }
        // 4200 ms must pass before a key or a tap counts.
        if (System.currentTimeMillis() - screenStartTime >= 4200L && (isKeyPressed(263184) || tapped(201))) {
            backToList();
        }
    }

    /** Leaves a game for the menus through the loader: training goes back to its list, a test to the main menu. */
    static void backToList() {
        // The mascot's comment on the result goes with it.
        text = null;
        launchMode = 2;
        // Training returns to its mode menu; a test does not.
        returnToModeMenu = gameMode != 1;
        lastMode = currentGame;
        setScreen(0);
    }

    /** The canvas was hidden (a call, another application): a running game pauses. */
    static boolean canvasHidden;

    protected void hideNotify() {
        // Only a flag: the pause opens on the game thread at the next update.
        canvasHidden = true;
    }

    /**
     * The left soft key or the 201 key of a running game opens the pause menu 13, and so does the
     * canvas being hidden.
     */
    static boolean checkPause() {
        boolean wasHidden = canvasHidden;
        // Cleared every frame, so a hide outside a game is forgotten rather than pausing later.
        canvasHidden = false;
        // && binds tighter: the pause opens only in a running game, on its own screen or its
        // number entry 7, with no switch pending.
        if (!gameRunning || screenId != gameScreen && screenId != 7 || pendingScreen >= 0) {
            return false;
        }
        // 262144 is the left soft key bit.
        if (!wasHidden && !tapped(201) && !isKeyPressed(262144)) {
            return false;
        }
        pausedScreen = screenId;
        // In a test the restart row is hidden: five rows, 38 apart as the keys setupMenu lays out.
        pauseParams[1] = gameMode == 1 ? 190 : 228;
        pauseParams[2] = gameMode == 1 ? 5 : 6;
        // The opening key and tap are dropped so the pause menu does not act on them.
        clearKeys();
        touchedButton = null;
        touchReleased = false;
        setScreen(13);
        return true;
    }

    /**
     * Screen 13, the pause: 0 resume, 1 restart, 2 the game's guide page (52), 3 sound (51), 4 how
     * to play (10), 5 quit to the menus. Back resumes.
     */
    static void updatePause() {
        int row = runMenu(pauseItems, pauseParams, textColor);
        if (menuBack) {
            // Back is the same as resume.
            row = 0;
        }
        switch (row) {
            case 0:
                resumeScreen(pausedScreen);
                break;
            case 1:
                // The old run's data is freed before startRun; the game is then entered afresh,
                // not resumed.
                leaveGame();
                startRun();
                setScreen(gameScreen);
                break;
            case 2:
                openScreen(52);
                break;
            case 3:
                openScreen(51);
                break;
            case 4:
                // setScreen, not openScreen: the instructions return to the game through
                // updateInstructions.
                setScreen(10);
                break;
            case 5:
                backToList();
                break;
        }
    }

    /**
     * Screen 52, the game guide: about the game (page 0) and a tip (page 1), up and down. Opened from
     * the main menu it browses all 35 entries with left and right; from pause it shows the game's own.
     */
    static void updateTips() {
        boolean left = isKeyPressed(516) || tapped(205);
        boolean right = isKeyPressed(2049) || tapped(206);
        // Opened from the main menu (tabMode 0): byte 690, the "new" marker, is set in memory and
        // written with the next save.
        if (getTick() == 0 && tabMode == 0) {
            saveData[690] = 1;
            pickTip();
        }
        if (tabMode == 0 && (left || right)) {
            // +34 modulo 35 is one back: from entry 0, left goes to 34, tab 6 row 4.
            int n = (tabIndex * 5 + listOffset + (right ? 1 : 34)) % 35;
            tabIndex = n / 5;
            listOffset = n % 5;
            listScroll = 0;
            pickTip();
            playSound(20);
        }
        // 130 is up or 2, 8200 down or 8; fire toggles the page.
        if (isKeyPressed(130) || tapped(203)) {
            listScroll = 0;
        }
        if (isKeyPressed(8200) || tapped(204)) {
            listScroll = 1;
        }
        if (isKeyPressed(263184)) {
            listScroll = 1 - listScroll;
        }
        if (isKeyPressed(131072) || tapped(202)) {
            closeMenu();
        }
    }

    /** The guide entry of tab tabIndex, row listOffset: tables 0..4 hold pairs, 5 and 6 triples. */
    static void pickTip() {
        // Tab 6 row 4 reads index 13, game 29; tab 2 row 1 reads index 3, game 11.
        guideGame = menuTables[tabIndex][listOffset * (tabIndex < 5 ? 2 : 3) + 1];
    }

    /**
     * Screen 40, the yes/no dialog on message dialogMessage: up/down or a tap picks, OK answers,
     * Back says no. Yes to 59 deletes the progress, yes to 464 starts a new profile (54).
     */
    static void updateDialog() {
        if (getTick() == 0) {
            // Kept on entry, before later switches change previousScreen.
            dialogReturn = previousScreen;
        }
        int answer = -1;
        // Up or down (and 2 / 8) flip the choice.
        if (isKeyPressed(130 | 8200)) {
            confirmChoice = 1 - confirmChoice;
            playSound(20);
        }
        if (touchedButton != null && touchedButton.id < 2) {
            // Button 0 is yes (1), button 1 no (0); the press marks it and the release answers.
            confirmChoice = 1 - touchedButton.id;
            if (touchReleased) {
                answer = confirmChoice;
            }
        }
        if (isKeyPressed(263184)) {
            answer = confirmChoice;
        }
        if (isKeyPressed(131072) || tapped(202)) {
            answer = 0;
        }
        if (answer < 0) {
            return;
        }
        // Sound 23 on every answer.
        playSound(23);
        if (answer == 1 && dialogMessage == 464) {
            // Yes to 464 goes on to the name entry instead of returning.
            setScreen(54);
            return;
        }
        if (answer == 1 && dialogMessage == 59) {
            clearProfile();
            // The cleared profile is written at once.
            saveProgress(true);
        }
        // A running game is resumed, so its round is not rebuilt.
        if (dialogReturn == gameScreen && gameRunning) {
            resumeScreen(dialogReturn);
        } else {
            setScreen(dialogReturn);
        }
    }

    /**
     * Screen 53, the message box: a key or a tap shows the next page, then closes it: back to the
     * game under it, from the title on to loading the menus, or to the main menu.
     */
    static void updateMessage() {
        if (getTick() == 0) {
            dialogType = 1;
            dialogReturn = previousScreen;
            // Inserted at index 0 so it lies under every other button.
            buttons.insertElementAt(new TouchEvent(0, 0, 240, 320, 201, false), 0);
        }
        // Up (130) turns back a page.
        if (isKeyPressed(130) && textPage > 0) {
            textPage--;
        }
        // Down, fire, 5, the left soft key or any released tap.
        if (!isKeyPressed(263184 | 8200) && !touchReleased) {
            return;
        }
        if (textPage < pageCount - 1) {
            textPage++;
        } else if (dialogOverGame && gameRunning) {
            resumeScreen(pausedScreen >= 0 ? pausedScreen : gameScreen);
        } else if (dialogReturn == 3) {
            // The welcome on the title: on to loading the menus, where it is not shown again.
            welcomeShown = true;
            prepareRetry();
            startLevel(currentLevel, false);
        } else {
            stateDepth = 0;
            setScreen(2);
        }
    }

    /** Screen 72, the exit screen: after a moment (or a key) the pending save is written and the MIDlet ends. */
    static void updateExit() {
        int tick = getTick();
        if (running && (tick > 30 || tick > 5 && (keysPressed != 0 || touchReleased))) {
            // A pending save is written before the MIDlet ends.
            if (savePending) {
                savePending = false;
                storeSettings();
                writeSave();
            }
            ((GloftBRC3) midlet).destroyApp(true);
        }
    }

    // ==== end of menus, game flow, pause, exit ====

    // ==== minigames I ====

    /**
     * Colour board (screen 8), phases as GameScreens.drawBoard draws them: 2 the board is dealt
     * (timer 0, 100 ms, nothing shown), 0 every tile is shown for showTime with the bar of timer
     * 0, 1 the tiles are hidden and the player moves the cursor (keys, or a tap on a cell) and
     * uncovers one, 3 that tile turns over, 4 the round's target tiles are shown, then the
     * feedback 11. The round is won once goalCount target-coloured tiles are uncovered and lost
     * at the first tile of another colour.
     */
    static void updateColourBoard() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            // buildBoard lays the board out again, so the buttons follow.
            GameScreens.buildBoard(level);
            layoutChanged = true;
        }
        // The cells' buttons come with the screen (its first frame) and after a layout change.
        if (layoutChanged || getTick() == 0) {
            // getTick() == 0: also on a return from an overlay.
            layoutBoardButtons();
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        switch (phase) {
            case 2:
                // getTimer of an unset countdown reads 0, so a countdown not started ends this
                // wait at once.
                if (getTimer(0) == 0) {
                    phase = 0;
                    setTimer(0, showTime);
                }
                break;
            case 0:
                if (getTimer(0) == 0) {
                    for (int i = 0; i < mainDeck.items.size(); i++) {
                        mainDeck.get(i).shown = false;
                    }
                    phase = 1;
                    elapsed = 0;
                }
                break;
            case 1: {
                GameScreens.accumulateTime();
                boolean uncover = false;
                if (isKeyPressed(130)) {
                    // + boardRows - 1 keeps the result non-negative, since Java's % of a negative
                    // number is negative.
                    cursorY = (cursorY + boardRows - 1) % boardRows;
                    playSound(20);
                } else if (isKeyPressed(8200)) {
                    cursorY = (cursorY + 1) % boardRows;
                    playSound(20);
                } else if (isKeyPressed(516)) {
                    cursorX = (cursorX + boardCols - 1) % boardCols;
                    playSound(20);
                } else if (isKeyPressed(2049)) {
                    cursorX = (cursorX + 1) % boardCols;
                    playSound(20);
                } else if (isKeyPressed(1040)) {
                    // 1040: fire or 5.
                    uncover = true;
                }
                // A touch moves the cursor on the press; only the release uncovers.
                if (touchedButton != null && touchedButton.id < 201) {
                    // Cell id x * boardRows + y back to column and row: id 7 on 3 rows is column
                    // 2, row 1.
                    cursorX = touchedButton.id / boardRows;
                    cursorY = touchedButton.id % boardRows;
                    uncover = touchReleased;
                }
                // A tile already shown cannot be taken again.
                if (uncover && !tiles[cursorX][cursorY].shown) {
                    playSound(23);
                    boardMoves++;
                    phase = 3;
                    // 300 ms for the turn, then 1000 ms showing the targets.
                    phaseTimer = 300;
                }
                break;
            }
            case 3:
                phaseTimer -= frameDelta;
                if (phaseTimer <= 0) {
                    Tile t = tiles[cursorX][cursorY];
                    t.shown = true;
                    // A wrong colour loses at once, even after some right ones.
                    if (t.color != targetColor) {
                        result = -1;
                    } else if (++foundCount >= goalCount) {
                        result = 1;
                    }
                    if (result != 0) {
                        phase = 4;
                        phaseTimer = 1000;
                    } else {
                        phase = 1;
                    }
                }
                break;
            case 4:
                phaseTimer -= frameDelta;
                if (phaseTimer <= 0) {
                    setScreen(11);
                }
                break;
        }
    }

    /** Colour board: one button per cell (id x * boardRows + y, as buildBoard lays them out) and 201. */
    static void layoutBoardButtons() {
        clearButtons();
        // 4 columns and 3 rows: x (240 - 160 - 4) >> 1 = 38, y 40 + ((320 - 120 - 4) >> 1) = 138.
        int boardX = (240 - (boardCols * 40) - 4) >> 1;
        int boardY = 40 + ((320 - (boardRows * 40) - 4) >> 1);
        for (int x = 0; x < boardCols; x++) {
            for (int y = 0; y < boardRows; y++) {
                addButton(boardX + x * 40, boardY + y * 40, 40, 40, x * boardRows + y, false);
            }
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    /**
     * Symbol count (screen 16): phase 2 shows the round's symbols one at a time (painter 46,
     * animation = symbol) on a 3 x 3 grid of places, each for sequenceStages[level][1] ms with a
     * gap of [2] ms, for [3] ms in all (sequenceTime counts it; sequencePosition is the place of
     * the last one, so two in a row never share a place); nextSequenceValue counts the ones of
     * currentSymbol. Phase -1 then asks how many there were (the question shows for a second)
     * and the count is typed on the number entry 7.
     */
    static void updateSymbolCount() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            GameScreens.startSequenceRound();
            result = 0;
            needsSetup = false;
            layoutChanged = true;
        }
        if (layoutChanged || getTick() == 0) {
            layoutNumberEntryButtons();
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        int[] row = sequenceStages[level];
        if (phase == 2) {
            // With [1] 600, [2] 400, [3] 3000 the period is 1000 ms: symbols start at 0, 1000 and
            // 2000, each cleared 600 ms later, and the question comes at 3600 ms.
            int period = row[1] + row[2];
            int before = sequenceTime;
            sequenceTime += frameDelta;
            if (sequenceTime >= row[3] && sequenceTime % period >= row[1]) {
                // The last symbol has had its time: the question.
                mainDeck.clear();
                lastSymbol = currentSymbol;
                targetValue = repeatCount;
                promptText = getText(512) + " " + getText(513);
                phase = -1;
                // The question shows 1000 ms before the number entry opens.
                phaseTimer = 1000;
            } else if (sequenceTime < row[3] && (before == 0 || before / period != sequenceTime / period)) {
                int place = Rng.randomInt(0, 8);
                // A repeat of the last place moves one on, 8 wrapping to 0.
                if (place == sequencePosition) {
                    place = (place + 1) % 9;
                }
                sequencePosition = place;
                mainDeck.clear();
                Tile t = mainDeck.add(0, 0, 0, 0);
                t.setAnimation(46, GameScreens.nextSequenceValue());
                // 3 x 3 places, 60 px apart across from x 60 and 50 px apart down from y 120.
                t.setPosition(60 + place % 3 * 60, 120 + place / 3 * 50);
            } else if (sequenceTime % period >= row[1]) {
                mainDeck.clear();
            }
        } else if (phase == -1) {
            phaseTimer -= frameDelta;
            if (phaseTimer <= 0) {
                setScreen(7);
            }
        }
    }

    /** Spotlight (screen 17): where the choice row comes to rest, and the way the view moves. */
    static final int SPOT_ROW_Y = 265;
    static int viewStepX;
    static int viewStepY;

    /**
     * Spotlight (screen 17), phases as GameScreens.drawScene draws them: 0 a short wait (10 frames), 1 the
     * view (viewSize square, viewSpeed px a frame, within viewRange of the board's centre) moves
     * over the symbols for 4 s, 2 the choice row slides up from symbolRowY, 3 the player picks
     * the symbol that was not on the board (GameScreens.updateSelector: keys, or a tap on the
     * row; on to 11).
     */
    static void updateSpotlight() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            GameScreens.buildPathLevel(level);
            layoutChanged = true;
        }
        if (layoutChanged) {
            initSlots();
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        // drawScene has its own background, not showStageMessage's: the game shows as there.
        if (!contentVisible && getTick() > 5) {
            contentVisible = true;
        }
        switch (phase) {
            case 0:
                // 10 frames, about 0.5 s.
                if (getTick() >= 10) {
                    phase = 1;
                    phaseTimer = 4000;
                    viewStepX = Rng.randomInt(0, 1) == 0 ? -viewSpeed : viewSpeed;
                    // The vertical speed is one less than the horizontal, at least 1, so the view
                    // does not run a plain diagonal.
                    viewStepY = (Rng.randomInt(0, 1) == 0 ? -1 : 1) * Math.max(1, viewSpeed - 1);
                }
                break;
            case 1:
                viewX += viewStepX;
                viewY += viewStepY;
                // The step turns back once the view is outside viewRange of (120, 126), so it may
                // pass the limit by one step.
                if (viewX < 120 - viewRange || viewX > 120 + viewRange) {
                    viewStepX = -viewStepX;
                }
                if (viewY < 126 - viewRange || viewY > 126 + viewRange) {
                    viewStepY = -viewStepY;
                }
                phaseTimer -= frameDelta;
                if (phaseTimer <= 0) {
                    phase = 2;
                }
                break;
            case 2:
                // 20 px a frame, stopping at SPOT_ROW_Y.
                symbolRowY = Math.max(SPOT_ROW_Y, symbolRowY - 20);
                if (symbolRowY == SPOT_ROW_Y) {
                    phase = 3;
                    elapsed = 0;
                }
                break;
            case 3:
                GameScreens.accumulateTime();
                GameScreens.updateSelector();
                break;
        }
    }

    // ==== end of minigames I ====

    // ==== minigames II ====

    /**
     * The answer row of screens 20 and 26 as touch areas: cell i (cellW wide, centred as
     * GameScreens.drawGridRow lays the row out) is button i once the row is in place, and 201.
     */
    static void layoutChoiceRow(int cellW, boolean inPlace) {
        clearButtons();
        if (inPlace) {
            // 4 cells of 57 px start at (240 - 228) >> 1 = 6.
            int left = (240 - symbols.length * cellW) >> 1;
            for (int i = 0; i < symbols.length; i++) {
                // 50 px high, centred on panelOffset.
                addButton(left + i * cellW, panelOffset - 25, cellW, 50, i, false);
            }
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    /**
     * Cargo train (screen 20). Phase 1: the train scrolls by until its first wagon has gone the
     * whole way (Minigames.loadStage set every tile's end point). Phase 2: the row of wagons
     * slides up. Phase 3: the player picks the wagon that carried the cargo.
     */
    static void updateCargoTrain() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            Minigames.loadStage(level);
            result = 0;
            needsSetup = false;
        }
        if (layoutChanged) {
            // The choice buttons come only once the row is in place (phase 3).
            layoutChoiceRow(57, phase == 3);
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        // Nothing moves until the banner has given way to the game.
        if (!contentVisible) {
            return;
        }
        if (phase == 1) {
            Minigames.scrollSprites();
            Tile first = mainDeck.get(0);
            // The first wagon has reached its end point: the train has passed.
            if (first.x <= first.destX) {
                phase = 2;
            }
        } else if (phase == 2) {
            panelOffset = Rng.approach(panelOffset, 10, 270);
            if (panelOffset == 270) {
                phase = 3;
                elapsed = 0;
                layoutChoiceRow(57, true);
            }
        } else if (phase == 3) {
            GameScreens.accumulateTime();
            GameScreens.updateSelector();
        }
    }

    /** The four pads of screen 22 as buttons 0..3 (where Minigames.init placed them), and 201. */
    static void layoutPadButtons() {
        clearButtons();
        for (int i = 0; i < simonPads.length; i++) {
            addButton(simonPads[i].x - 25, simonPads[i].y - 25, 50, 50, i, false);
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    /**
     * Pad sequence (screen 22). Phase 2: the pads of the sequence light one after another, one
     * every simonDelay ms (timer 0). Phase 3: the player repeats it with the pads' keys (pads 0..3
     * lie right, below, left and above the centre) or by tapping them; a wrong pad ends the round
     * at once (its draw then lights the pad that was due), the whole sequence wins it.
     */
    static void updatePadSequence() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            Minigames.loadRound(level);
            result = 0;
            needsSetup = false;
        }
        if (layoutChanged) {
            layoutPadButtons();
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        // Every frame, before input, so a pad lit by a press goes dark again.
        Minigames.releasePads();
        if (!contentVisible) {
            return;
        }
        if (phase == 2) {
            if (isTimerDone(0)) {
                // One pad each time timer 0 runs out: 4 pads at 500 ms take 2 s.
                if (sequencePos < sequence.length) {
                    Minigames.pressPad(sequence[sequencePos]);
                    sequencePos++;
                    startTimer(0, simonDelay);
                } else {
                    phase = 3;
                    sequencePos = 0;
                    elapsed = 0;
                    startTimer(1, 300);
                    layoutPadButtons();
                }
            }
        } else if (phase == 3) {
            GameScreens.accumulateTime();
            int pad = -1;
            // A tap counts on its press frame, unlike the other screens, and is cleared so nothing
            // else reads it; its release frame is not taken as a second press.
            if (touchedButton != null && touchedButton.id < 4 && !touchReleased) {
                pad = touchedButton.id;
                touchedButton = null;
            } else if (isKeyPressed(2049)) {
                pad = 0;
            } else if (isKeyPressed(8200)) {
                pad = 1;
            } else if (isKeyPressed(516)) {
                pad = 2;
            } else if (isKeyPressed(130)) {
                pad = 3;
            }
            if (pad >= 0) {
                Minigames.pressPad(pad);
                // Pads must come in order; the first wrong one loses.
                if (pad == sequence[sequencePos]) {
                    sequencePos++;
                    if (sequencePos == sequence.length) {
                        result = 1;
                        setScreen(11);
                    }
                } else {
                    result = -1;
                    setScreen(11);
                }
            }
        }
    }

    /**
     * The keypad of screen 23 as Minigames.drawSequence draws it: key i is button (its digit),
     * with 202 (delete) and 201.
     */
    static void layoutSequenceKeypad() {
        clearButtons();
        for (int i = 0; i < keypadChars.length; i++) {
            // The same layout as layoutNumberEntryButtons: key 9 ('0') at x 190, in the second row
            // 30 px lower.
            int x = 50 + i * (keySpacing + 18);
            int y = 190 + keypadOffsetY;
            if (i > 4) {
                y += 30;
                x -= 5 * (keySpacing + 18);
            }
            addButton(x - 15, y - 8, 28, 28, keypadChars[i] - '0', false);
        }
        addButton(195, 290, 45, 30, 202, false);
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    /**
     * Number sequence (screen 23): the missing number is typed as on the number entry
     * (GameScreens.updateInput, which judges it once it has the target's digit count); the clock
     * runs here, as updateInput ticks it only on screen 7. needsSetup builds the next sequence.
     */
    static void updateNumberSequence() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            Minigames.buildSequence();
            result = 0;
            needsSetup = false;
            layoutSequenceKeypad();
        }
        if (layoutChanged) {
            layoutSequenceKeypad();
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        // Input stops once answered, until the next round.
        if (contentVisible && result == 0) {
            GameScreens.updateInput();
        }
    }

    /**
     * Pipe match (screen 26). Phase 0: the big board (only its pipe ends show) slides in from the
     * right. Phase 1: the row of thumbnails slides up. Phase 2: the player picks the thumbnail
     * whose pipes join those ends (GameScreens.updateSelector); the board of the thumbnail under
     * the cursor slides in over the big one (pieceX), again each time the cursor moves.
     */
    static void updatePipeMatch() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            Minigames.loadPipes(level);
            result = 0;
            needsSetup = false;
        }
        if (layoutChanged) {
            layoutChoiceRow(55, phase == 2);
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        // Draw 26 has its own background, not the banner of showStageMessage that shows the game.
        if (!contentVisible && stateTimers[stateIndex] > 5) {
            contentVisible = true;
        }
        if (!contentVisible) {
            return;
        }
        if (phase == 0) {
            // Phase 0 ends when the board reaches x 120.
            pictureX = Rng.approach(pictureX, 20, 120);
            if (pictureX == 120) {
                phase = 1;
            }
        } else if (phase == 1) {
            panelOffset = Rng.approach(panelOffset, 10, 266);
            if (panelOffset == 266) {
                phase = 2;
                pieceX = 360;
                elapsed = 0;
                layoutChoiceRow(55, true);
            }
        } else if (phase == 2) {
            GameScreens.accumulateTime();
            int shown = selectedIndex;
            GameScreens.updateSelector();
            if (result != 0) {
                // An answer puts the chosen board in place at once.
                pieceX = 120;
            } else if (selectedIndex != shown) {
                // A new cursor position restarts the slide from 360, off the right edge.
                pieceX = 360;
            } else {
                pieceX = Rng.approach(pieceX, 30, 120);
            }
        }
    }

    /** The choices of screen 27 as buttons 0..n-1 on their texts (Tables.choicePositions), and 201. */
    static void layoutWordChoices() {
        clearButtons();
        if (phase == 1) {
            // Buttons only while choosing (phase 1): 110 x 32 around each text position.
            int[] at = Tables.choicePositions[choiceCount - 2];
            for (int i = 0; i < choiceCount; i++) {
                addButton(at[i << 1] - 55, at[(i << 1) + 1] - 8, 110, 32, i, false);
            }
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    /**
     * Word memory (screen 27). Phase 0: the list is shown for memorizeTime ms (counted down here,
     * as drawChoices' bar and fades read it). Phase 1: the list comes back with one word missing;
     * the player picks it among the choices (left / right, up / down between the rows of four,
     * or a tap; fire or the tap's release confirms). answerState keeps the choice made.
     */
    static void updateWordMemory() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            Minigames.setupPuzzle();
            initPuzzle();
            result = 0;
            needsSetup = false;
        }
        if (layoutChanged) {
            layoutWordChoices();
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        if (!contentVisible) {
            return;
        }
        if (phase == 0) {
            // Counted down by frame time, in step with the bars that read it.
            memorizeTime -= frameDelta;
            if (memorizeTime <= 0) {
                memorizeTime = 0;
                phase = 1;
                elapsed = 0;
                layoutWordChoices();
            }
        } else if (phase == 1) {
            GameScreens.accumulateTime();
            if (touchedButton != null && touchedButton.id < choiceCount) {
                choiceSelection = touchedButton.id;
            }
            if (isKeyPressed(516)) {
                choiceSelection = (choiceSelection + choiceCount - 1) % choiceCount;
            }
            if (isKeyPressed(2049)) {
                choiceSelection = (choiceSelection + 1) % choiceCount;
            }
            // With four choices, up and down move two places: 0 and 2, 1 and 3 swap.
            if (choiceCount == 4 && isKeyPressed(130 | 8200)) {
                choiceSelection = (choiceSelection + 2) % 4;
            }
            // The press of a tap selects (above); its release answers.
            if (isKeyPressed(1040) || touchReleased && touchedButton != null && touchedButton.id < choiceCount) {
                // The tap is used up so no other check reads it this frame.
                touchReleased = false;
                touchedButton = null;
                answerState = choiceSelection;
                result = choiceSelection == correctChoice ? 1 : -1;
                setScreen(11);
            }
        }
    }

    /**
     * Tile memory (screen 28): the lower board is rebuilt cell by cell after the upper one. Each
     * round asks for the tile of the marked cell stackTop (Minigames.updateCursor gives its
     * option); the option row slides up (phase 0) and GameScreens.updateSelector takes the answer
     * (phase 1; drawGridRow registers the row's buttons once it stands still). After the feedback
     * the cell shows its tile and the next one is marked; a finished board makes a new one.
     */
    static void updateTileMemory() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            // stackTop is the marked cell; past the last cell a new board is built.
            stackTop++;
            if (stackTop >= gridCols * gridRows) {
                Minigames.loadBoard(level);
            } else {
                Minigames.updateCursor();
                elapsed = 0;
            }
            result = 0;
            needsSetup = false;
        }
        if (layoutChanged) {
            clearButtons();
            addButton(0, 290, 45, 30, 201, false);
            // drawGridRow adds the row's buttons again while buttonsAdded is false.
            buttonsAdded = false;
            layoutChanged = false;
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        if (!contentVisible) {
            return;
        }
        if (phase == 0) {
            panelOffset = Rng.approach(panelOffset, 10, 275);
            if (panelOffset == 275) {
                phase = 1;
                elapsed = 0;
                buttonsAdded = false;
                Minigames.updateCursor();
            }
        } else if (phase == 1) {
            GameScreens.accumulateTime();
            GameScreens.updateSelector();
        }
    }

    // ==== end of minigames II ====

    // ==== minigames III ====

    /**
     * Triangles (screen 29): the clock, then the number entry of GameScreens.updateInput (which
     * ticks the clock only on screen 7); after each answer a new figure at the new level.
     * Arriving on the screen (its start, or back from an overlay) lays the keypad's buttons again.
     */
    static void updateTriangles() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            result = 0;
            Minigames.startRound(level);
            needsSetup = false;
            layoutChanged = true;
        }
        // The first frame on the screen, its entry or a return from an overlay, lays the keypad
        // again.
        if (stateTimers[stateIndex] == 0) {
            layoutChanged = true;
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        GameScreens.updateInput();
    }

    /**
     * Cards (screen 30): the cursor goes over the choice cards (left / right, or a tap), confirm or
     * the tap answers with the card under it; a new deal after each answer.
     */
    static void updateCards() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            result = 0;
            Minigames.dealCards();
            needsSetup = false;
            layoutChanged = true;
        }
        // initCards also resets selectedIndex and lets the clock run.
        if (layoutChanged || stateTimers[stateIndex] == 0) {
            initCards();
            layoutChanged = false;
        }
        // The clock counts before the time-up check.
        GameScreens.accumulateTime();
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        // Input is blocked while an answer is held (cardAnswerState 0 or more).
        if (cardAnswerState >= 0) {
            return;
        }
        if (touchedButton != null && touchedButton.id < 201) {
            choiceSelection = touchedButton.id;
        }
        if (isKeyPressed(516)) {
            choiceSelection = (choiceSelection + choiceCount - 1) % choiceCount;
            playSound(20);
        }
        if (isKeyPressed(2049)) {
            choiceSelection = (choiceSelection + 1) % choiceCount;
            playSound(20);
        }
        // Any released button but 201 answers, with the selection its press already moved to that
        // card.
        if (isKeyPressed(1040) || touchReleased && touchedButton != null && touchedButton.id != 201) {
            touchReleased = false;
            touchedButton = null;
            cardAnswerState = choiceSelection;
            result = choiceSelection == correctChoice ? 1 : -1;
            playSound(23);
            setScreen(11);
        }
    }

    /**
     * Maze (screen 32): Minigames.updateMaze, with the last answer and any pending step cleared
     * when a new maze is due; a tap on an arrow (layoutMaze's buttons) steps the piece as the
     * keys do. Arriving on the screen lays the arrows' buttons again.
     */
    static void steerMaze() {
        if (needsSetup) {
            result = 0;
            // Steps pending from the last maze are dropped.
            touchLeft = touchUp = touchRight = touchDown = false;
        }
        if (stateTimers[stateIndex] == 0) {
            layoutChanged = true;
        }
        // Only the release of a tap steps the piece; all four flags are set or cleared for this
        // frame.
        if (touchReleased && touchedButton != null && touchedButton.id < 4) {
            touchLeft = touchedButton.id == 0;
            touchUp = touchedButton.id == 1;
            touchRight = touchedButton.id == 2;
            touchDown = touchedButton.id == 3;
        }
        Minigames.updateMaze();
    }

    /**
     * Pieces (screen 33): the choice row slides up into place (phase 0), then
     * GameScreens.updateSelector takes the answer (phase 1); a new sum after each answer.
     * Arriving on the screen lays the row's buttons again and slides it in.
     */
    static void updatePieces() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            result = 0;
            Minigames.setupShapes(level);
            needsSetup = false;
            layoutChanged = true;
        }
        if (layoutChanged || stateTimers[stateIndex] == 0) {
            initPattern();
            phase = 0;
            layoutChanged = false;
        }
        GameScreens.accumulateTime();
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        if (phase == 0) {
            // 15 px a frame from 350 to 260: six frames.
            panelOffset = Math.max(260, panelOffset - 15);
            if (panelOffset == 260) {
                phase = 1;
            }
            return;
        }
        GameScreens.updateSelector();
    }

    /**
     * Odd word (screen 34): Minigames.handleOddWordInput, with the last answer cleared when a new
     * word list is due; arriving on the screen (or a layout change) lays a button over each word
     * line and 201 again.
     */
    static void updateOddWord() {
        if (needsSetup) {
            result = 0;
        }
        if (layoutChanged || stateTimers[stateIndex] == 0) {
            clearButtons();
            addButton(0, 290, 45, 30, 201, false);
            // One 240 x 20 row per word at its line's y.
            for (int i = 0; i < menuWords.length; i++) {
                addButton(0, wordLayout[i][1], 240, 20, i, false);
            }
            layoutChanged = false;
        }
        Minigames.handleOddWordInput();
    }

    /**
     * Anagram (screen 35): the cursor goes over the word choices (left / up back, right / down on,
     * or a tap), confirm or the tap answers with the word under it; a new word after each answer.
     * Arriving on the screen lays a button over each choice again.
     */
    static void updateAnagram() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            result = 0;
            Minigames.shuffleWord();
            needsSetup = false;
            layoutChanged = true;
        }
        // At least 2 options: choicePositions row count - 2.
        int count = anagramOptions.length;
        if (layoutChanged || stateTimers[stateIndex] == 0) {
            clearButtons();
            int[] at = Tables.choicePositions[count - 2];
            for (int i = 0; i < count; i++) {
                addButton(at[i << 1] - 50, at[(i << 1) + 1] - 8, 100, 32, i, false);
            }
            addButton(0, 290, 45, 30, 201, false);
            layoutChanged = false;
        }
        GameScreens.accumulateTime();
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
            return;
        }
        if (cardAnswerState >= 0) {
            return;
        }
        if (touchedButton != null && touchedButton.id < 201) {
            choiceSelection = touchedButton.id;
        }
        // Left or up (and 4 / 2) move back; right or down (and 6 / 8) move on.
        if (isKeyPressed(516 | 130)) {
            choiceSelection = (choiceSelection + count - 1) % count;
            playSound(20);
        }
        if (isKeyPressed(2049 | 8200)) {
            choiceSelection = (choiceSelection + 1) % count;
            playSound(20);
        }
        if (isKeyPressed(1040) || touchReleased && touchedButton != null && touchedButton.id != 201) {
            touchReleased = false;
            touchedButton = null;
            cardAnswerState = choiceSelection;
            result = choiceSelection == anagramAnswer ? 1 : -1;
            playSound(23);
            setScreen(11);
        }
    }

    // ==== end of minigames III ====

    // ==== minigames IV ====
    // -- screens 9, 24, 36, 37, 38 --

    /**
     * Sum game (screen 9): the player picks numbered tiles until they add up to the target. A
     * tile is picked by its key (the digit drawn on it), by the cursor (left/right, then fire) or
     * by a tap. The round is won when the picked tiles make the target, and lost as soon as the
     * sum is over it or the tiles left can no longer make it up. The finished sum is shown for a
     * second (phase 3), then the feedback screen 11 scores it.
     */
    static void updateSumGame() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            GameLogic.startRound();
            prepareStage();
            needsSetup = false;
        }
        if (layoutChanged) {
            layoutSumButtons();
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
        }
        // Phase 0: the round is built; picking starts once the board is shown.
        if (phase == 0 && contentVisible) {
            phase = 2;
            layoutSumButtons();
        }
        if (phase == 2) {
            GameScreens.accumulateTime();
            int slot = -1;
            // A digit key picks the first tile showing that digit.
            int digit = GameScreens.pressedDigit();
            if (digit >= 0) {
                slot = findSumTile(digit);
            }
            if (slot < 0) {
                if (isKeyPressed(516)) {
                    // valueCount - 1 steps back one without a negative modulo: from 0 of 5 to 4.
                    moveSumCursor(valueCount - 1);
                } else if (isKeyPressed(2049)) {
                    moveSumCursor(1);
                } else if (isKeyPressed(1040)) {
                    slot = GameLogic.findActiveSlot();
                }
            }
            // A released tap picks, and wins over a key of the same frame.
            if (touchReleased && touchedButton != null && touchedButton.id < 201) {
                slot = touchedButton.id;
                touchReleased = false;
                touchedButton = null;
            }
            // slotOrder -1 marks a slot with no tile; a fading slot was already picked.
            if (slot >= 0 && slotOrder[slot] >= 0 && slotFade[slot] == 0) {
                pickSumTile(slot);
            }
        } else if (phase == 3) {
            phaseTimer += frameDelta;
            if (phaseTimer >= 1000) {
                result = roundResult;
                setScreen(11);
            }
        }
    }

    /** The first tile still on the board whose key is digit, or -1. */
    static int findSumTile(int digit) {
        for (int i = 0; i < mainDeck.items.size(); i++) {
            Tile t = mainDeck.get(i);
            // gx is the tile's slot.
            if (t.kind == digit && slotFade[t.gx] == 0) {
                return t.gx;
            }
        }
        return -1;
    }

    /** Moves the cursor by step (mod valueCount) to the next tile still on the board. */
    static void moveSumCursor(int step) {
        // At most valueCount steps; with no tile left the cursor ends where it began.
        for (int i = 0; i < valueCount; i++) {
            promptedIndex = (promptedIndex + step) % valueCount;
            if (slotFade[GameLogic.findActiveSlot()] == 0) {
                return;
            }
        }
    }

    /**
     * Moves the tile of slot into the sum (a copy of it joins chosenTiles, the board tile fades
     * out), then ends the round when the sum is made or can no longer be made.
     */
    static void pickSumTile(int slot) {
        Tile t = GameLogic.findTileById(slot);
        int n = chosenTiles.size();
        Tile copy = new Tile();
        // The copy is a type-3 tile holding its place n in the sum.
        copy.init(3, slot, t.kind, t.value, n);
        chosenTiles.addElement(copy);
        pickedSlots[1][n] = slot;
        // -1 after the last pick ends the list while there is room.
        if (n + 1 < pickedSlots[1].length) {
            pickedSlots[1][n + 1] = -1;
        }
        pickedValues[n] = t.value;
        // The board tile starts fading and is skipped by every picker from now on.
        slotFade[slot] = 1;
        slotFadeTimer[slot] = 0;
        currentSum += t.value;
        playSound(24);
        layoutChanged = true;
        int left = 0;
        for (int i = 0; i < mainDeck.items.size(); i++) {
            if (slotFade[mainDeck.get(i).gx] == 0) {
                left++;
            }
        }
        int[] rest = new int[left];
        left = 0;
        for (int i = 0; i < mainDeck.items.size(); i++) {
            if (slotFade[mainDeck.get(i).gx] == 0) {
                rest[left++] = mainDeck.get(i).value;
            }
        }
        // Equality is checked first, so the last tile that makes the sum wins even with nothing
        // left.
        if (currentSum == targetSum) {
            GameLogic.setResult(1);
        } else if (currentSum > targetSum || rest.length == 0 || !GameLogic.canReachSum(0, rest, currentSum)) {
            GameLogic.setResult(-1);
        } else if (slotFade[GameLogic.findActiveSlot()] != 0) {
            // The cursor moves off the picked tile.
            moveSumCursor(1);
        }
        // After an ending (phase 3) the clock stops and only 201 stays.
        if (phase == 3) {
            freezeTimer();
            clearButtons();
            addButton(0, 290, 45, 30, 201, false);
            layoutChanged = false;
        }
    }

    /**
     * Shape fit (screen 37): the black outline (shape A, as GameLogic.resetLevel builds it) turns
     * by spinSpeed degrees a frame, swells and shrinks by goalStep px a frame between innerLimit
     * and outerLimit (reaching below the target's radius when the target is smaller) and drifts by
     * (shapeDx, shapeDy), turning back 8 px from the target's centre. Fire or a tap stops it: it
     * fits when its radius is within goalValue px of the target's and its turn within spinStep
     * degrees of a turn that matches the target's corners. The stopped shape stays for a second,
     * then the feedback screen 11 scores it.
     */
    static void updateShapeFit() {
        if (needsSetup) {
            GameScreens.updateLevelValue();
            GameLogic.resetLevel();
            needsSetup = false;
        }
        // The first frame of the screen (its entry, or back from an overlay) adds the buttons.
        if (layoutChanged || stateTimers[stateIndex] == 0) {
            clearButtons();
            // The whole play area is one button: a tap anywhere stops the shape.
            addButton(0, 40, 240, 250, 0, false);
            addButton(0, 290, 45, 30, 201, false);
            layoutChanged = false;
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
        }
        if (shapeMoving) {
            if (!contentVisible) {
                return;
            }
            GameScreens.accumulateTime();
            // rotation stays within 0..359.
            rotation = (rotation + spinSpeed) % 360;
            radius += shrinking ? -goalStep : goalStep;
            // It shrinks past the fitting band before it turns, so every swing passes the radius
            // that fits.
            if (shrinking && radius <= Math.min(innerLimit, targetRadius - goalValue - goalStep)) {
                shrinking = false;
            } else if (!shrinking && radius >= outerLimit) {
                shrinking = true;
            }
            shapeX += shapeDx;
            shapeY += shapeDy;
            // Tested on the next position, so the drift turns back before it gets more than 8 px
            // from the target's centre.
            if (Math.abs(shapeX + shapeDx - targetX) > 8) {
                shapeDx = -shapeDx;
            }
            if (Math.abs(shapeY + shapeDy - targetY) > 8) {
                shapeDy = -shapeDy;
            }
            GameLogic.buildFirstShape(countA, radius, tilt);
            GameLogic.transformFirstShape(GameLogic.degreesToRadians(toFixed(rotation)), unitScale);
            if (isKeyPressed(1040) || touchReleased && touchedButton != null && touchedButton.id < 201) {
                touchReleased = false;
                touchedButton = null;
                shapeMoving = false;
                freezeTimer();
                // A square (countA 4) has corners every 90: a turn of 80 is 10 from a match and
                // fits if spinStep is 10 or more.
                int corner = 360 / countA;
                int turn = rotation % corner;
                turn = Math.min(turn, corner - turn);
                result = Math.abs(radius - targetRadius) <= goalValue && turn <= spinStep ? 1 : -1;
                playSound(23);
                // startTime now counts the ms the stopped shape is shown.
                startTime = 0L;
            }
        } else {
            startTime += frameDelta;
            if (startTime >= 1000) {
                setScreen(11);
            }
        }
    }

    /** A button over each tile still on the board (id = its slot), and 201. */
    static void layoutSumButtons() {
        clearButtons();
        for (int i = 0; i < mainDeck.items.size(); i++) {
            Tile t = mainDeck.get(i);
            if (slotFade[t.gx] == 0) {
                // 31 x 31 around each tile's centre.
                addButton(t.x - 15, t.y - 15, 31, 31, t.gx, false);
            }
        }
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    // -- screens 39, 62, 63, 64, 65 --

    /** Tilt maze (screen 62): a quarter turn, in rotationAngle units (a full turn is 0x200000). */
    static final int QUARTER_TURN = 0x80000;

    /**
     * Tilt maze (screen 62): the rotate buttons that GameLogic draws at the bottom corners (id 0
     * turns left, 1 turns right; kept clear of the pause key 201 at 0,290), and 201.
     */
    static void layoutTiltButtons() {
        clearButtons();
        // The left button stops at y 288, above the pause key at 290.
        addButton(0, 230, 70, 58, 0, false);
        addButton(170, 230, 70, 90, 1, false);
        addButton(0, 290, 45, 30, 201, false);
        layoutChanged = false;
    }

    /**
     * Tilt maze (screen 62, levelStages): phase 0 waits for a turn (4/left or the left button
     * turns the maze a quarter to the left, 6/right or the right button to the right); phase 1
     * turns it over four frames (rotationAngle, drawn by GameLogic.drawTrack) and then commits the
     * turn (rotateSegments) and finds the wall the ball now rests on (findNextStop); phase 2 lets
     * the ball fall there, faster each frame (stopIndex), and it bumps (flashing) when it lands;
     * phase 3 plays the ball sinking into the goal, which is reached when the ball comes to rest
     * on it, and wins the round. A tap counts when it is released on a button.
     */
    static void updateTiltMaze() {
        // Checked before setup, which lays the buttons itself.
        if (layoutChanged) {
            layoutTiltButtons();
        }
        if (needsSetup) {
            GameScreens.updateLevelValue();
            GameLogic.loadLevel(level);
            startLevelRound();
            layoutTiltButtons();
            result = 0;
            needsSetup = false;
        }
        GameScreens.accumulateTime();
        switch (phase) {
            case 0: {
                int turn = 0;
                // A released tap turns; a key in the same frame overrides it.
                if (touchReleased && touchedButton != null && touchedButton.id < 201) {
                    turn = touchedButton.id == 0 ? -1 : 1;
                    touchedButton = null;
                }
                if (isKeyPressed(516)) {
                    turn = -1;
                } else if (isKeyPressed(2049)) {
                    turn = 1;
                }
                if (turn != 0) {
                    rotateDir = turn;
                    rotationAngle = 0;
                    phase = 1;
                    playSound(20);
                }
                break;
            }
            case 1:
                // A quarter turn in four frames: QUARTER_TURN / 4 = 131072 a frame.
                rotationAngle += rotateDir * (QUARTER_TURN / 4);
                // rotationAngle * rotateDir is the size of the turn in either direction.
                if (rotationAngle * rotateDir >= QUARTER_TURN) {
                    GameLogic.rotateSegments();
                    GameLogic.findNextStop();
                    phase = 2;
                }
                break;
            case 2:
                if (startY < nextStop) {
                    // The fall speeds up 4, 8, 12 ... px a frame, capped at 24, and never passes
                    // nextStop.
                    startY = Math.min(nextStop, startY + Math.min(24, 4 + 4 * stopIndex));
                    stopIndex++;
                    if (startY == nextStop) {
                        flashing = true;
                        resetAnimation();
                    }
                }
                if (startY >= nextStop) {
                    // Won only when the ball rests on the goal; passing over it does not count.
                    if (startX == endX && startY == endY) {
                        flashing = false;
                        phase = 3;
                        resetAnimation();
                    } else {
                        phase = 0;
                    }
                }
                break;
            case 3:
                // drawTrack shows frames 9..14 of the sinking ball over the ticks 0..5.
                if (getTick() > 8) {
                    result = 1;
                    setScreen(11);
                }
                break;
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
        }
    }

    /**
     * Balance (screen 64, levelData[27]): phase 0 waits for the answer, 4/left or a tap on the
     * left half for the left pan, 6/right or the right half for the right one; the round counts as
     * lost when roundTime passes unanswered. Phase 1 shows the beam tipping to the heavier side
     * while the parts of the lighter one are thrown off (GameLogic.updateParticles), then the
     * feedback screen follows. A tap counts when it is released on a half.
     */
    static void updateBalance() {
        if (layoutChanged) {
            startBalanceRound();
            layoutChanged = false;
        }
        if (needsSetup) {
            GameScreens.updateLevelValue();
            GameLogic.setupLevel();
            result = 0;
            needsSetup = false;
        }
        switch (phase) {
            case 0: {
                GameScreens.accumulateTime();
                int side = -1;
                // A released tap: id 0 left, 1 right.
                if (touchReleased && touchedButton != null && touchedButton.id < 201) {
                    side = touchedButton.id;
                    touchedButton = null;
                }
                if (isKeyPressed(516)) {
                    side = 0;
                } else if (isKeyPressed(2049)) {
                    side = 1;
                }
                if (side >= 0) {
                    choice = side;
                    answered = true;
                    // Right when the side chosen is the heavier one.
                    result = choice == largerSide ? 1 : -1;
                } else if (elapsed >= roundTime) {
                    result = -1;
                }
                if (result != 0) {
                    phase = 1;
                    phaseTime = 0;
                    resetAnimation();
                }
                break;
            }
            case 1:
                GameLogic.updateParticles();
                phaseTime += frameDelta;
                // 1000 ms of the tipping beam.
                if (phaseTime >= 1000) {
                    setScreen(11);
                }
                break;
        }
        if (GameScreens.checkTimeUp()) {
            setScreen(12);
        }
    }

    // ==== end of minigames IV ====

    // ==== tests, records, statistics ====

    /** Statistics (48): the page shown after the slide out of the current one. */
    static int nextStatPage;

    /**
     * Screen 41 in test mode, item kind: 0 the standard test (five games, one per category), 1 test
     * A, 2 test B (three games each). The run's games are chosen (GameLogic.initRound) and the
     * first one is loaded.
     */
    static void startTest(int kind) {
        ensureSaveLoaded();
        gameMode = 1;
        subMode = kind;
        // The result screens compare the new score with the one the last run of this test left
        // (saveData 395, 396, 397).
        if (kind == 0) {
            // The standard test compares with the current total.
            sessionScore = Minigames.computeTotal();
        } else {
            int count = saveData[kind == 1 ? 84 : 85];
            // Tests A and B compare with the last entry of their history (94.. / 86..); with none,
            // 0.
            sessionScore = count > 0 ? saveData[(kind == 1 ? 94 : 86) + count - 1] : 0;
        }
        GameLogic.initRound();
        // The first of the run's games.
        roundIndex = 0;
        worstTime = 0;
        startTestGame();
    }

    /**
     * Loads game roundIndex of the run through the loader, then its title card, instructions and
     * the game (the flow of a training game): in the standard test round i is a game of category
     * i; tests A and B play games of set A and set B (selectGame).
     */
    static void startTestGame() {
        selectGame(opponents[roundIndex]);
        stageIndex = 0;
        // A test always plays level 0 of each game.
        stageSize = 0;
        launchMode = 4;
        setScreen(0);
    }

    /**
     * The player has seen the score of a test game on 12: the next game of the run, or the
     * run's result (44 after the standard test, 45 after test A or B).
     */
    static void endTestGame() {
        roundIndex++;
        if (roundIndex < opponents.length) {
            startTestGame();
        } else {
            setScreen(subMode == 0 ? 44 : 45);
        }
    }

    /**
     * 12 in a test: the game's score shows 3.8 s after the "time up" animation, then a key goes on
     * (endTestGame). The first test has no clock and no score: it goes on after a moment.
     */
    static void updateTestTimeUp() {
        int tick = getTick();
        // The first test goes on after 40 frames (about 2 s), or a key after 10; later tests wait
        // until the score is shown and then for a confirm key or a tap.
        if (noTestFinished() ? tick > 40 || tick > 10 && (keysPressed != 0 || touchReleased)
                : resultShown && (isKeyPressed(263184) || touchReleased)) {
            touchReleased = false;
            endTestGame();
        }
    }

    /** The end of a test's result: back to the menus through the loader, which saves the run. */
    static void leaveTest() {
        // The result's bubble closes with it.
        text = null;
        returnFromGame = true;
        // Back to training, so the menus open normally.
        gameMode = 0;
        launchMode = 2;
        stateDepth = 0;
        setScreen(0);
    }

    /**
     * A result page's first frame: under its bubble's page keys (516 / 2049) the rest of the screen
     * is one tap area (201) that confirms.
     */
    static void addScreenTap() {
        if (stateTimers[stateIndex] == 0) {
            buttons.insertElementAt(new TouchEvent(0, 0, 240, 320, 201, false), 0);
        }
    }

    /** Confirm: the fire key, 5 or the left soft key, or a tap on the screen (201) or a list (207). */
    static boolean isConfirmed() {
        if (isKeyPressed(263184) || touchReleased && touchedButton != null
                && (touchedButton.id == 201 || touchedButton.id == 207)) {
            // The tap is used up, so a second check this frame fails.
            touchReleased = false;
            touchedButton = null;
            return true;
        }
        return false;
    }

    /** Back: the right soft key or the 202 button. */
    static boolean isBackPressed() {
        if (isKeyPressed(131072) || touchReleased && touchedButton != null && touchedButton.id == 202) {
            touchReleased = false;
            touchedButton = null;
            return true;
        }
        return false;
    }

    /** 44: the total counts up by itself (PuzzleScreens.drawIntro); a key once "press a key" shows. */
    static void updateTestTotal() {
        addScreenTap();
        if (introStep >= 3 && isConfirmed()) {
            leaveTest();
        }
    }

    /** 45: the score counts up from frame 20 to 40; a key after frame 80 goes on. */
    static void updateTestResult() {
        addScreenTap();
        resultTimer++;
        // 80 frames, about 4 s.
        if (resultTimer > 80 && isConfirmed()) {
            leaveTest();
        }
    }

    /** 46, the records menu: rating 47, statistics 48, graphs 49; Back closes it. */
    static void updateRecordsMenu() {
        if (stateTimers[stateIndex] == 0) {
            clearButtons();
            addMenuTouchAreas(true);
        }
        GameLogic.applyParams(recordsItems, recordsParams);
        GameLogic.updateMenu();
        int item = -1;
        if (isKeyPressed(263184)) {
            item = cursor;
        } else if (touchReleased && touchedButton != null && touchedButton.id < recordsItems.length) {
            item = touchedButton.id;
            // The cursor follows the tap, so Back returns to the row chosen.
            recordsParams[9] = item;
        }
        if (item >= 0) {
            touchReleased = false;
            touchedButton = null;
            // Rows 0..2 open 47, 48 and 49.
            openScreen(47 + item);
        } else if (isBackPressed()) {
            optionsOpen = false;
            closeMenu();
        }
    }

    /** 47, the rating page: Back. */
    static void updateRatingPage() {
        if (stateTimers[stateIndex] == 0) {
            clearButtons();
            addButton(195, 290, 45, 30, 202, false);
        }
        if (isBackPressed()) {
            closeMenu();
        }
    }

    /**
     * 48, the statistics: two pages of four lines. A page slides out (phase 0) and the next one
     * slides in (phase 3) over timer 0; left / right (or the arrows) turn the page.
     */
    static void updateStatistics() {
        if (stateTimers[stateIndex] == 0) {
            clearButtons();
            addButton(60, 270, 60, 30, 205, false);
            addButton(120, 270, 60, 30, 206, false);
            addButton(195, 290, 45, 30, 202, false);
            // The slide starts from the page already shown.
            nextStatPage = statPage;
        }
        if (phase == 0 || phase == 3) {
            // 200 ms each way: out, then in.
            if (getTimerElapsed(0) >= 200) {
                if (phase == 0) {
                    statPage = nextStatPage;
                    phase = 3;
                    startTimer(0, 200);
                } else {
                    phase = 1;
                }
            }
        } else {
            int turn = 0;
            if (isKeyPressed(516) || touchReleased && touchedButton != null && touchedButton.id == 205) {
                // statPageCount - 1 is one page back without a negative modulo.
                turn = statPageCount - 1;
            }
            if (isKeyPressed(2049) || touchReleased && touchedButton != null && touchedButton.id == 206) {
                turn = 1;
            }
            if (turn != 0) {
                touchReleased = false;
                touchedButton = null;
                playSound(20);
                nextStatPage = (statPage + turn) % statPageCount;
                phase = 0;
                startTimer(0, 200);
            }
        }
        if (isBackPressed()) {
            closeMenu();
        }
    }

    /**
     * 49, the graphs: 0 the standard test's total, 1 the categories, 2..6 one category each, 7 test
     * A, 8 test B. Left / right (or the tabs 205 / 206) change the graph; the bubble pages with the
     * lower buttons. Back returns to the records menu, or to the main menu when 67 opened it.
     */
    static void updateGraphs() {
        int turn = 0;
        if (isKeyPressed(516) || touchReleased && touchedButton != null && touchedButton.id == 205) {
            // graphTitles.length - 1 is one back: of 9 graphs, graph 0 goes back to 8.
            turn = graphTitles.length - 1;
        }
        if (isKeyPressed(2049) || touchReleased && touchedButton != null && touchedButton.id == 206) {
            turn = 1;
        }
        if (turn != 0) {
            touchReleased = false;
            touchedButton = null;
            playSound(20);
            graphType = (graphType + turn) % graphTitles.length;
        }
        if (isBackPressed()) {
            text = null;
            // Opened from 46, Back pops to it; from 67, which is not on the stack, it goes to the
            // main menu.
            if (stateDepth > 0 && stateStack[stateDepth - 1] == 46) {
                closeMenu();
            } else {
                stateDepth = 0;
                setScreen(2);
            }
        }
    }

    /** 59, the unlock message: its lines appear frame by frame; a key goes on to the main menu. */
    static void updateUnlockMessage() {
        addScreenTap();
        resultTimer++;
        // 70 frames (3.5 s) for one line, 90 (4.5 s) when more lines appear.
        int shown = endingType == 0 || unlockCount == 1 ? 70 : 90;
        if (resultTimer > shown && isConfirmed()) {
            text = null;
            stateDepth = 0;
            setScreen(2);
        }
    }

    // ==== end of tests, records, statistics ====

    // ==== options, profile, quiz, help ====

    // Texts of the help (68) and about (69) pages, the sound question (70) and the language (71).
    static final int HELP_TEXT = 430;
    static final int HELP_PAGES = 4;
    /**
     * The about pages are texts 436, 437 and 438; help is 430..433.
     */
    static final int ABOUT_TEXT = 436;
    static final int ABOUT_PAGES = 3;
    static final int SOUND_QUESTION = 450;
    static final int LANGUAGE_TITLE = 451;

    /** The options list's window start that its touch rows were laid out for. */
    static int shownScroll;

    /**
     * A tap acts once, when it is released: the touch of the press frame is dropped (the release
     * frame hands the same button again, with touchReleased).
     */
    static void dropPressTouch() {
        if (touchedButton != null && !touchReleased) {
            touchedButton = null;
        }
    }

    /** The button id was tapped this frame (released on it); the tap is used up. */
    static boolean releasedOn(int id) {
        if (touchReleased && touchedButton != null && touchedButton.id == id) {
            touchReleased = false;
            touchedButton = null;
            return true;
        }
        return false;
    }

    /** Music (1) and effects (2) as the save keeps them. */
    static int soundBits() {
        return (musicEnabled ? 1 : 0) | (effectsEnabled ? 2 : 0);
    }

    /**
     * A sound setting changed since `before`: what was turned off stops playing, and the settings
     * are saved at once.
     */
    static void saveSoundChange(int before) {
        if (soundBits() != before) {
            // A change is saved at once.
            if (!musicEnabled) {
                currentMusic = -1;
            }
            if (!effectsEnabled) {
                currentSound = -1;
            }
            soundSetting = musicEnabled ? 1 : 0;
            saveProgress(true);
        }
    }

    /** Leaves one of these screens for n; the mascot's bubble is closed first. */
    static void closeBubbleTo(int n) {
        // Keys are cleared so the next screen does not take the same press.
        clearKeys();
        text = null;
        setScreen(n);
    }

    /**
     * Options (50): PuzzleScreens.updateSettings. An up or down key shows the selection, the
     * touch rows follow the list when it scrolls to its 6th row, and a music or effects change is
     * saved.
     */
    static void updateOptionsScreen() {
        int sound = soundBits();
        if (stateTimers[stateIndex] == 0) {
            // First frame: the list starts at row 0, laid out for that window.
            shownScroll = 0;
        } else if (scroll != shownScroll) {
            shownScroll = scroll;
            layoutSettingsButtons();
        }
        if (isKeyPressed(130 | 8200)) {
            selectionHidden = false;
        }
        PuzzleScreens.updateSettings();
        // Compared with the bits from before the update, so only a real change saves.
        saveSoundChange(sound);
    }

    /** Sound options over a game (51): PuzzleScreens.updateInGame; a change is saved. */
    static void updateSoundOptionsScreen() {
        int sound = soundBits();
        if (isKeyPressed(130 | 8200)) {
            selectionHidden = false;
        }
        PuzzleScreens.updateInGame();
        saveSoundChange(sound);
    }

    /** Name entry (54): PuzzleScreens.updateNameEntry, a tap typing one letter. */
    static void updateNameScreen() {
        dropPressTouch();
        PuzzleScreens.updateNameEntry();
    }

    /**
     * The picture (55): left / right or a tap on a picture (buttons 0 / 1) chooses settingChoice;
     * OK (fire, left soft key, 201) goes on to the birth date, Back (202) to the name.
     */
    static void updatePictureScreen() {
        dropPressTouch();
        // After dropPressTouch only a release reaches here, so a picture is chosen when the tap
        // ends.
        if (touchedButton != null && touchedButton.id < 2) {
            if (settingChoice != touchedButton.id) {
                playSound(20);
            }
            settingChoice = touchedButton.id;
            touchedButton = null;
        }
        // Left or right flips between the two pictures.
        if (isKeyPressed(516 | 2049)) {
            settingChoice = 1 - settingChoice;
            playSound(20);
        }
        if (isKeyPressed(263184) || releasedOn(201)) {
            playSound(23);
            closeBubbleTo(56);
        } else if (isKeyPressed(131072) || releasedOn(202)) {
            closeBubbleTo(54);
        }
    }

    /**
     * Birth date (56): PuzzleScreens.updateDateEntry, a tap on an arrow stepping once. The first
     * date saved makes a new profile: the help (68) is shown once the menus are loaded.
     */
    static void updateDateScreen() {
        dropPressTouch();
        // Read before the entry can save a date, so a first date is told apart from a change.
        boolean dated = hasBirthday();
        PuzzleScreens.updateDateEntry();
        // The date entry goes on through the loader, screen 0.
        if (pendingScreen == 0) {
            text = null;
            if (!dated) {
                showUnlock = true;
            }
        }
    }

    /**
     * Quiz question (57): the intro bubble (122) waits for a key (fire, left soft key, 201); then
     * the question (text quizQuestion) is asked and drawYesNo shows Yes / No (up / down / left /
     * right, or a tap on either). The choice goes to the answer (58). Back closes the quiz.
     */
    static void updateQuizQuestion() {
        dropPressTouch();
        if (roundState != quizAnswered) {
            if (isKeyPressed(263184) || releasedOn(201)) {
                clearKeys();
                roundState = quizAnswered;
                // The question starts with Yes marked.
                confirmChoice = 1;
                GameLogic.openTextBox(quizQuestion, 0, 0, 25, 60, 130, 140, 4096, 7);
                clearButtons();
                // Yes is button 0 above, No button 1 below.
                addButton(0, 220, 120, 40, 0, false);
                addButton(0, 260, 120, 40, 1, false);
                // The draw adds Back (202) again.
                needsRepaint = true;
                playSound(23);
            }
        } else {
            if (isKeyPressed(130 | 8200 | 516 | 2049)) {
                confirmChoice = 1 - confirmChoice;
                playSound(20);
            }
            boolean tap = touchReleased && touchedButton != null && touchedButton.id < 2;
            if (tap) {
                // Button 0 gives choice 1 (yes), button 1 gives 0.
                confirmChoice = 1 - touchedButton.id;
            }
            if (isKeyPressed(263184) || tap) {
                chosenAnswer = confirmChoice;
                playSound(23);
                closeBubbleTo(58);
                return;
            }
        }
        // Back works in both states.
        if (isKeyPressed(131072) || releasedOn(202)) {
            text = null;
            clearKeys();
            closeMenu();
        }
    }

    /**
     * Quiz answer (58): bubble 124 waits for a key, then the answer text (quizQuestion + 1) is shown
     * with right or wrong (answers). OK then (or Back at any time) closes the quiz.
     */
    static void updateQuizAnswer() {
        dropPressTouch();
        // Read once: releasedOn uses the tap up.
        boolean ok = isKeyPressed(263184) || releasedOn(201);
        if (roundState != quizChecked) {
            if (ok) {
                clearKeys();
                roundState = quizChecked;
                GameLogic.openTextBox(quizQuestion + 1, 0, 0, 25, 60, 130, 140, 4096, 7);
                // The draw lays out its buttons for the answer.
                needsRepaint = true;
                playSound(23);
                return;
            }
        } else if (ok) {
            ok = false;
            text = null;
            clearKeys();
            closeMenu();
        }
        // Back here is the soft key only.
        if (isKeyPressed(131072)) {
            text = null;
            clearKeys();
            closeMenu();
        }
    }

    /**
     * Help (68) and about (69): text pages first .. first + pages - 1 in the mascot's bubble.
     * Right (key or 2049) and fire turn the page, left (key or 516) turns back; fire on the last
     * page or Back (202) goes on to screen next.
     */
    static void updateTextPages(int first, int pages, int next) {
        if (stateTimers[stateIndex] == 0) {
            tutorialPage = 0;
        }
        dropPressTouch();
        boolean done = isKeyPressed(131072) || releasedOn(202);
        // Fire turns the page too, and on the last page it closes.
        if (isKeyPressed(2049) || releasedOn(2049) || isKeyPressed(263184)) {
            if (tutorialPage < pages - 1) {
                tutorialPage++;
                playSound(20);
            } else if (isKeyPressed(263184)) {
                done = true;
            }
        }
        if ((isKeyPressed(516) || releasedOn(516)) && tutorialPage > 0) {
            tutorialPage--;
            playSound(20);
        }
        if (done) {
            playSound(23);
            closeBubbleTo(next);
            return;
        }
        // The box is opened every frame with the current page.
        GameLogic.openTextBox(first + tutorialPage, 0, 0, 15, 36, 170, 200, 4096, 12);
    }

    /** The pages of 68 and 69: the bubble, the page number and its arrows. */
    static void drawTextPages(int title, int pages) {
        GameLogic.drawGradientBackground(0);
        GameScreens.drawCardHeader(false, title, 0);
        drawOverlay();
        // The page number is 1-based: "2/4".
        drawText((tutorialPage + 1) + "/" + pages, 100, 262, 0x1010, 0);
        if (tutorialPage > 0) {
            // Arrows only where there is a page in that direction.
            drawSprite(56, 2, getTick(), 60, 270);
        }
        if (tutorialPage < pages - 1) {
            drawSprite(56, 3, getTick(), 140, 270);
        }
        drawSoftKeys(407, 408);
    }

    /**
     * The sound question (70), after the help of a new profile: Yes (left soft key, fire, 201)
     * turns music and effects on, No (right soft key, 202) off; saved, then the language (71).
     */
    static void updateSoundQuestion() {
        int sound = soundBits();
        dropPressTouch();
        if (isKeyPressed(263184) || releasedOn(201)) {
            musicEnabled = true;
            effectsEnabled = true;
            playSound(23);
            closeBubbleTo(71);
        } else if (isKeyPressed(131072) || releasedOn(202)) {
            stopAllSounds();
            musicEnabled = false;
            effectsEnabled = false;
            closeBubbleTo(71);
        }
        // Saved only if the choice changed the bits.
        saveSoundChange(sound);
    }

    /**
     * The language (71): the texts' one language is shown; OK or Back goes on to the main menu
     * (leaving 71 drops the cached images, GameLogic.updateState).
     */
    static void updateLanguage() {
        dropPressTouch();
        if (isKeyPressed(263184 | 131072) || releasedOn(201) || releasedOn(202)) {
            playSound(23);
            stateDepth = 0;
            // The stack is emptied: the main menu becomes the bottom.
            closeBubbleTo(2);
        }
    }

    // ==== end of options, profile, quiz, help ====
}
