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
    static boolean running = true;
    static Graphics graphics;
    static int screenId = -1;
    static int previousScreen = -1;
    static int pendingScreen = -1;
    static int delayedScreen = -1;
    static int stateTimer;
    static int frameCounter;
    static long frameDelta = 50;
    static int[] stateStack = new int[16];
    static int stateDepth;

    // ---- input -----------------------------------------------------------------------------
    static int keysDown;
    static int keysLatched;
    static int keysPressed;
    static int keysReleasedLatched;
    static int keysReleased;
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
    static int clipEnd = Integer.MAX_VALUE;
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
    static int[][] activeMenuItems;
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
    static int[] backgroundColors;
    static int bannerX;
    static int barColor;
    static int base;
    static int baseSpeed;
    static int baseX;
    static int baseY;
    static int bestCombo;
    static int bestStreak;
    static int bestTime;
    static int bestTimeGame;
    static int[][] board;
    static int[][] boardA;
    static int[][] boardB;
    static int boardCols;
    static boolean boardDrawn;
    static int boardMoves;
    static int boardRows;
    static int[][] boardStages;
    static int bonus;
    static int bonusCount;
    static Deck bonusDeck;
    static int bonusKind;
    static int bonusNotes;
    static int[][] bonusTable;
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
    static Image[] cachedImages;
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
    static int[][] categories;
    static int cellCount;
    static int cellSize;
    static PipeTile[][] cells;
    static int[] charWidths;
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
    static int[][] confirmItems;
    static int[] confirmMenuState;
    static int contentHeight;
    static boolean contentVisible;
    static int correctChoice;
    static int correctIndex;
    static int correctOption;
    static int count;
    static byte countA;
    static int countB;
    static int cruiseSpeed;
    static int curPage;
    static int currentActor;
    static int currentCombo;
    static int currentGame;
    static int currentLane;
    static int currentLevel;
    static int[] currentMenuState;
    static int currentPage;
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
    static int[] dateValues;
    static int decoySlot;
    static int[][] defaultBoard;
    static int[] defaultOpponents;
    static boolean delayEnabled;
    static boolean dialogOpen;
    static String dialogText;
    static String[] differences;
    static int[] directions;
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
    static int[] fieldColors;
    static int finalMax;
    static int finalScore;
    static boolean finished;
    static int firstLevel;
    static boolean fixedShape;
    static boolean flagA;
    static boolean flagB;
    static boolean flagE;
    static boolean flashing;
    static boolean flip;
    static boolean flipped;
    static int foundCount;
    static int frameCount;
    static long frameTime;
    static long frameTimer;
    static int[][] gameItems;
    static int[] gameMenuState;
    static int gameMode;
    static int gameType;
    static int gauge;
    static int goalCount;
    static int goalStep;
    static int goalValue;
    static int goodCount;
    static int goodHits;
    static int[] gradeWeights;
    static int[] grades;
    static int[] gradientColors;
    static int[] graphCategories;
    static int[] graphLineColors;
    static int[] graphPointColors;
    static int[] graphTitles;
    static int graphType;
    static int[][] grid;
    static int gridCols;
    static int[][] gridMenuItems;
    static int[] gridMenuParams;
    static int gridRows;
    static int[][] gridStages;
    static int halfCell;
    static int[] headerColors;
    static boolean hidden;
    static int hiddenCard;
    static int[] highlightPalette;
    static boolean highlightSelection;
    static int hintState;
    static int hitCount;
    static int hitTotal;
    static int hits;
    static int iconOffset;
    static int[] iconTable;
    static int[][] ingameItems;
    static int[] ingameParams;
    static int innerLimit;
    static boolean inputFocus;
    static int inputIndex;
    static int inputLength;
    static boolean inputLocked;
    static int inputMaxLength;
    static int inputMode;
    static int inputTimer;
    static int[] inputTimes;
    static int inputValue;
    static int[] inputValues;
    static int inputY;
    static int[][] introActors;
    static boolean introEnabled;
    static long introStartTime;
    static int introStep;
    static int introTicks;
    static boolean isActive;
    static int itemStyle;
    static int[][] junctions;
    static int keyAux;
    static int keyCount;
    static int keyIcons;
    static int keySize;
    static int keySpacing;
    static int keyState;
    static int[] keyValues;
    static char[] keyboardChars;
    static char[] keypadChars;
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
    static int lastRoundSeed;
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
    static int[][] levelItems;
    static int[][] levelLayouts;
    static int[] levelMenuState;
    static byte[][] levelStages;
    static int linesPerPage;
    static boolean listConfirmed;
    static int[][] listMenuItems;
    static int[] listMenuParams;
    static int listOffset;
    static int listPosition;
    static int listScroll;
    static int listSelection;
    static boolean listVisible;
    static int lockState;
    static boolean lowerSpinner;
    static Deck mainDeck;
    static int[][] mainItems;
    static int[][] mainMenuItems;
    static int[] mainMenuParams;
    static int[] mainMenuState;
    static int mapX;
    static int mapY;
    static int markedCount;
    static int[] markedIndices;
    static int matchCount;
    static int matchedCount;
    static int maxCombo;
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
    static int[] menuFlags;
    static int menuIndex;
    static int[][] menuItems;
    static int[] menuParams;
    static boolean menuReady;
    static boolean menuReset;
    static int[][] menuTables;
    static int menuVariant;
    static String[] menuWords;
    static int midHeight;
    static int minPerRow;
    static int minValue;
    static int minX;
    static int minY;
    static int missCount;
    static int missTotal;
    static int missedHits;
    static int misses;
    static int missingIndex;
    static int missingWord;
    static int mode;
    static int[][] modeItems;
    static int[] modeMenuState;
    static int[][] modeRows;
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
    static Stack operatorStack;
    static char[] operatorTable;
    static int opponentLevel;
    static int[][] opponentPool;
    static int[][] opponentSets;
    static int[] opponents;
    static int optionCount;
    static int optionIndex;
    static int[][] optionItems;
    static int[] optionMenuState;
    static int optionOffset;
    static int[][] optionStages;
    static int[] optionValues;
    static int[] options;
    static boolean optionsOpen;
    static int[] order;
    static int outerLimit;
    static Vector outputQueue;
    static int pageCount;
    static int pageInterval;
    static int pageSize;
    static int[][] pairStages;
    static boolean pairedOptions;
    static int[] palette;
    static int paletteBase;
    static int paletteShiftCount;
    static int[] paletteShifts;
    static int panelOffset;
    static int[] params;
    static int[] partSizes;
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
    static int penalty;
    static String pendingDialog;
    static int pendingInput;
    static String pendingMessage;
    static int pendingSelect;
    static int perfectCount;
    static int perfectHits;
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
    static int[] pipeColors;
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
    static boolean[] pressed;
    static int pressedKey;
    static int pressedKeys;
    static int prevX;
    static int prevY;
    static String prompt;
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
    static int repeatCount;
    static int repeatEvery;
    static int result;
    static boolean resultAnimated;
    static int resultAnimation;
    static int resultFrame;
    static int resultIcon;
    static String[] resultLabels;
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
    static int[][] rewardTable;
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
    static int roundSeed;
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
    static int[] screenParams;
    static long screenStartTime;
    static Screen[] screens;
    static int scriptCount;
    static int scriptCursor;
    static boolean[] scriptEnabled;
    static int scriptStep;
    static byte[] scriptTable;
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
    static int selectedWorld;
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
    static int[][] settingsItems;
    static int[] settingsParams;
    static int[][] settingsRows;
    static int[] settingsValues;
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
    static int[] shapeLevelBounds;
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
    static int side;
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
    static int[] slotPairs;
    static int[] slots;
    static int slowCount;
    static int slowSpeed;
    static int solution;
    static String solutionText;
    static int[][] songTable;
    static int sortRule;
    static int[][] sortStages;
    static int[] sortValues;
    static int soundSetting;
    static int span;
    static int spawnDelay;
    static int[] specialGames;
    static int spinFrame;
    static int spinSpeed;
    static int spinStep;
    static int[] spriteTable;
    static int stage;
    static int stageId;
    static int stageIndex;
    static int[] stageLevels;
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
    static int[] stateTimers;
    static int statsPage;
    static int step;
    static int stepCount;
    static int stepDelay;
    static int stopIndex;
    static int stopY;
    static int streak;
    static int streakA;
    static int streakB;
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
    static int tempo;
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
    static int[] tileSetSizes;
    static int[] tileStates;
    static int[] tileTimers;
    static int tileVariants;
    static int[] barColors;
    static boolean bonusFlag;
    static int[] answers;
    static int chosenAnswer;
    static int correctValue;
    static int wrongValue;
    static int counterValue;
    static int quizAnswered;
    static int quizChecked;
    static int demoTimer;
    static int dialogType;
    static boolean dialogOverGame;
    static boolean highlightText;
    static int introAnim;
    static int[] levels;
    static boolean mainMenuFocused;
    static boolean menuDefaultsApplied;
    static int[] sideMenuState;
    static int[] sideSettingsValues;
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
    static int[][] sequences;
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
    static int totalNotes;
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
    static int unitScale;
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
    static int[] wordCountByLevel;
    static int wordDelay;
    static int wordGroup;
    static int[][] wordGroups;
    static int[][] wordLayout;
    static int[][] wordStages;
    static int[][] wordStyles;
    static int[] wordTextBase;
    static int[] words;
    static int[] worldScoreTable;
    static int[] worldScores;
    static int worstTime;
    static int worstTimeGame;
    static boolean wrapping;
    static int wrongIndex;

    public GameState() {
        setFullScreenMode(true);
        graphics = null;
        try {
            Rng.openPack("/0");
            resourceTable = Rng.readEntry(0);
            conditionData = Rng.readEntry(1);
            byte[] masks = Rng.readEntry(2);
            Rng.closePack();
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
        skillLevels = new int[35];
        readSave();
        launchMode = 1;
        scriptStep = -1;
        setScreen(0);
    }

    // ---- the main loop ---------------------------------------------------------------------------

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            latchInput();
            if (pendingScreen >= 0) {
                switchScreen();
            }
            update();
            repaint();
            serviceRepaints();
            frameCounter++;
            stateTimer++;
            long spent = System.currentTimeMillis() - start;
            try {
                Thread.sleep(Math.max(1, 50 - spent));
            } catch (InterruptedException e) {
            }
            frameDelta = Math.min(200, System.currentTimeMillis() - start);
        }
    }

    /** Applies the pending switch: the leave handler may choose another target. */
    static void switchScreen() {
        int target = pendingScreen;
        pendingScreen = -1;
        previousScreen = screenId;
        GameLogic.updateState();
        if (pendingScreen >= 0) {
            target = pendingScreen;
            pendingScreen = -1;
        }
        screenId = target;
        stateTimer = 0;
        GameLogic.enterScreen();
    }

    /** The current screen's per-frame work. */
    static void update() {
        // A fade runs toward 0 from either end: 100 when a loader opens, -10 to restart a fade-in.
        if (fadeLevel > 0) {
            fadeLevel = Math.max(0, fadeLevel - 10);
        } else if (fadeLevel < 0) {
            fadeLevel++;
        }
        switch (screenId) {
            case 0:
                GameScreens.revealTiles();
                if (scriptStep == -2) {
                    // revealTiles has run every enabled row: leaving 0 picks the next screen.
                    setScreen(0);
                }
                break;
            case 1:
                if (stateTimer > 30) {
                    setScreen(66);
                }
                break;
            case 66:
                if (stateTimer > 50 || stateTimer > 10 && keysPressed != 0) {
                    setScreen(3);
                }
                break;
            case 3:
                if (GameLogic.isReady()) {
                    setScreen(0);
                }
                break;
            case 2:
                GameLogic.updateMenu();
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
                GameScreens.updatePathGame();
                break;
            case 19:
                GameScreens.updateMaze();
                break;
            case 21:
                Minigames.updateState();
                break;
            case 24:
                GameLogic.updateState2();
                break;
            case 32:
                Minigames.updateMaze();
                break;
            case 34:
                Minigames.handleMenuInput();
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
            case 50:
                PuzzleScreens.updateSettings();
                break;
            case 51:
                PuzzleScreens.updateInGame();
                break;
            case 54:
                PuzzleScreens.updateNameEntry();
                break;
            case 56:
                PuzzleScreens.updateDateEntry();
                break;
            case 63:
                GameLogic.updateGame();
                break;
            case 65:
                GameLogic.updateGame2();
                break;
            case 67:
                GameLogic.updateMenu2();
                break;
        }
    }

    /** The loader has run every row: the next frame leaves screen 0. */
    static void reset() {
        scriptStep = -2;
    }

    /** Picks the row of the current game's level table: the player's skill, within the table. */
    static void pickStage(int count) {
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
        resetClip();
        if (screenId >= 0) {
            GameLogic.drawScreen();
        }
    }

    // ---- screen switching ------------------------------------------------------------------------

    /** Switches to screen n at the next frame boundary. */
    static void setScreen(int n) {
        pendingScreen = n;
    }

    /** Switches to screen n at the boundary after the next one. */
    static void postDelayed(int n) {
        delayedScreen = n;
    }

    /** Opens screen n, keeping the current one on the stack for closeMenu. */
    static void openScreen(int n) {
        if (stateDepth < stateStack.length) {
            stateStack[stateDepth++] = pendingScreen >= 0 ? pendingScreen : screenId;
        }
        setScreen(n);
    }

    /** Opens each screen of a path, so that Back walks the path back. */
    static void openMenuPath(int[] path) {
        stateDepth = 0;
        for (int i = 0; i < path.length - 1; i++) {
            stateStack[stateDepth++] = path[i];
        }
        setScreen(path[path.length - 1]);
    }

    /** Back: returns to the screen below on the stack. */
    static void closeMenu() {
        if (stateDepth > 0) {
            setScreen(stateStack[--stateDepth]);
        }
    }

    // ---- input ---------------------------------------------------------------------------------------

    static void latchInput() {
        keysPressed = keysLatched;
        keysLatched = 0;
        keysReleased = keysReleasedLatched;
        keysReleasedLatched = 0;
        touchedButton = pointerButton;
        touchReleased = pointerUp;
        pointerButton = null;
        pointerUp = false;
        if (delayedScreen >= 0 && pendingScreen < 0) {
            pendingScreen = delayedScreen;
            delayedScreen = -1;
        }
    }

    static int keyBit(int keyCode, int action) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 32 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 32768;
            case KEY_POUND:
                return 65536;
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
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        int bit = keyBit(keyCode, action);
        keysDown |= bit;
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
        for (int i = buttons.size() - 1; i >= 0; i--) {
            TouchEvent b = (TouchEvent) buttons.elementAt(i);
            if (x >= b.x && y >= b.y && x < b.x + b.width && y < b.y + b.height) {
                pointerButton = b;
                pressedButtonHeld = b;
                return;
            }
        }
        pressedButtonHeld = null;
    }

    protected void pointerReleased(int x, int y) {
        TouchEvent b = pressedButtonHeld;
        pressedButtonHeld = null;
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

    /** True while a key of the mask is held down. */
    static boolean isKeyHeld(int mask) {
        return ((keysDown | keysPressed) & mask) != 0;
    }

    static void clearKeys() {
        keysDown = 0;
        keysPressed = 0;
        keysLatched = 0;
        keysReleased = 0;
    }

    /** Registers a touch rectangle; a tap on it hands its id to the screen. */
    static void addButton(int x, int y, int w, int h, int id, boolean onPress) {
        buttons.addElement(new TouchEvent(x, y, w, h, id, onPress));
    }

    static void clearButtons() {
        buttons.removeAllElements();
        touchedButton = null;
        pointerButton = null;
        touchReleased = false;
    }

    // ---- text ------------------------------------------------------------------------------------------

    static String getText(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    static String replaceText(String text, String tag, String value) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(tag, from)) >= 0) {
            out.append(text.substring(from, at)).append(value);
            from = at + tag.length();
        }
        return out.append(text.substring(from)).toString();
    }

    static Font fontOf(int flags) {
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
        while (start <= text.length()) {
            int brk = text.indexOf('^', start);
            String para = brk < 0 ? text.substring(start) : text.substring(start, brk);
            String line = "";
            int pos = 0;
            while (pos < para.length()) {
                int space = para.indexOf(' ', pos);
                String word = space < 0 ? para.substring(pos) : para.substring(pos, space + 1);
                if (width > 0 && line.length() > 0 && font.stringWidth(stripTags(line + word).trim()) > width) {
                    lines.addElement(line.trim());
                    line = "";
                }
                line += word;
                pos += word.length();
            }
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
        textWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int w = font.stringWidth(stripTags(line));
            textWidth = Math.max(textWidth, w);
            if (!textVisible || graphics == null || i < clipStart || i > clipEnd) {
                continue;
            }
            int lx = (flags & 0x10) != 0 ? x - w / 2 : (flags & 0x20) != 0 ? x - w : x;
            int colour = flags & 15;
            graphics.setFont(font);
            for (int c = 0; c < line.length(); c++) {
                char ch = line.charAt(c);
                if (ch == '|' && c + 1 < line.length()) {
                    colour = Character.digit(line.charAt(++c), 10) & 15;
                    continue;
                }
                graphics.setColor(textColors[colour % textColors.length]);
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
        return stateTimer;
    }

    static void resetAnimation() {
        stateTimer = 0;
    }

    // ---- timers --------------------------------------------------------------------------------------

    static void startTimer(int i, int ms) {
        timerStart[i] = System.currentTimeMillis();
        timerLength[i] = ms;
    }

    static long getTimerElapsed(int i) {
        return System.currentTimeMillis() - timerStart[i];
    }

    static boolean isTimerDone(int i) {
        return getTimerElapsed(i) >= timerLength[i];
    }

    static void resetTimers() {
        for (int i = 0; i < timerStart.length; i++) {
            timerStart[i] = System.currentTimeMillis();
            timerLength[i] = 0;
        }
    }

    // ---- sound: a device; the calls keep the state the game reads and play nothing ---------------

    static void playTrack(int track, int loops) {
        currentMusic = musicEnabled ? track : -1;
    }

    static void playSound(int id) {
        if (effectsEnabled) {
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
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void readSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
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
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A translucent band: the top byte of argb is its opacity (0 means opaque). */
    static void shadeRect(int x, int y, int w, int h, int argb) {
        if ((argb >>> 24) == 0) {
            fillBox(graphics, x, y, w, h, argb);
        } else {
            fillBlended(graphics, x, y, w, h, argb);
        }
    }

    /** Dims the screen drawn so far, under the loading bar of a game. */
    static void clearScreen() {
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
        drawText(replaceText(getText(1502), "[V]", "" + Minigames.computeTotal()), left ? 10 : 120,
                y, left ? 0x1000 | colour : 0x1010 | colour, 0);
    }

    /** The walls of the switching maze, one line per closed side of each cell. */
    static void drawBoardTiles() {
        int left = 240 - mazeWidth * cellSize >> 1;
        int top = 12 + (320 - mazeHeight * cellSize >> 1);
        graphics.setColor(0xFFFFFF);
        for (int x = 0; x < mazeWidth; x++) {
            for (int y = 0; y < mazeHeight; y++) {
                int px = left + x * cellSize;
                int py = top + y * cellSize;
                int[] sides = cells[x][y].sides;
                if (sides[0] == 1) graphics.drawLine(px, py, px, py + cellSize);
                if (sides[1] == 1) graphics.drawLine(px, py, px + cellSize, py);
                if (sides[2] == 1) graphics.drawLine(px + cellSize, py, px + cellSize, py + cellSize);
                if (sides[3] == 1) graphics.drawLine(px, py + cellSize, px + cellSize, py + cellSize);
            }
        }
    }

    /** The ladder lanes' layout: the options spread over the screen's width. */
    static void prepareScale() {
        scaleSpacing = optionCount > 0 ? 240 / optionCount : 50;
        scaleX = 120;
        scaleY = 0;
        scaleTilt = 0;
    }

    /** The yes/no choice of the dialog, the chosen one marked. */
    static void drawCounter(int x, int y, int colour) {
        drawText((confirmChoice == 1 ? "> " : "") + getText(409), x, y, 0x1010 | colour, 0);
        drawText((confirmChoice == 0 ? "> " : "") + getText(412), x, y + 40, 0x1010 | colour, 0);
    }

    /** The parts on one pan of the balance: 6 ints a part, [0] size, [1] x, [2] y. */
    static void drawPair(int[] parts, int count) {
        for (int i = 0; i < count; i++) {
            int size = 6 + parts[i * 6] * 4;
            fillBox(graphics, parts[i * 6 + 1] - size / 2, parts[i * 6 + 2] - size, size, size, 0xC08040);
        }
    }

    /** A touch feedback flash over the tapped item: blank art, nothing to show. */
    static void spawnEffect(int x2, int y2, int w, int h, int id) {
    }

    static void drawAboutScreen() {
        GameLogic.drawTile(0);
        GameLogic.drawOverlay();
    }

    static void drawHelpScreen() {
        GameLogic.drawTile(0);
        GameLogic.drawOverlay();
    }

    static void drawSoundScreen() {
        GameLogic.drawTile(0);
        GameLogic.drawOverlay();
    }

    static void drawLanguageScreen() {
        GameLogic.drawTile(0);
        GameLogic.drawOverlay();
    }

    static void drawExitScreen() {
        fillScreen(0);
        drawText(getText(413), 120, 150, 0x1010, 220);
    }

    /** The game's background; the game is drawn once its banner has been shown. */
    static void showStageMessage() {
        GameLogic.drawStageBackground();
        if (!contentVisible && stateTimer > 5) {
            contentVisible = true;
        }
    }
}
