/**
 * Runs the logic for a set of small puzzle games: a passing train with cargo slots, a memory
 * board, a pad-sequence game, a number sequence, pipe boards, a word-memory list, a tile grid, a
 * triangle count, card hands, a maze, shape pieces, an odd-word list and an anagram. Each game has
 * a setup method that reads one row of a level table chosen by the level or a weight, then fills
 * shared GameState fields such as symbols, choiceCount, correctIndex, selectedIndex and phase.
 * Matching update and draw methods read those same fields every frame, so setup must run before
 * them. Outcomes are written to GameState.result as 1 or -1 before the screen changes.
 * computeRating, computeScores and computeResult turn answer counts into grades, a rank, rank
 * points and saved progress, and each of them reads what the one before it wrote.
 */
public final class Minigames extends GameState
{

    /**
     * Builds the train round from row weight of the table at levelData[8]. Column 0 is the speed,
     * columns 1 and 2 the car-count range, and columns 3 and 4 the cargo-count range. Car, cargo,
     * empty-slot, front and rear tiles all go into mainDeck, and each one is given an end point
     * scrollDistance to the left of where it starts. Afterwards the answer options are built from
     * the car tiles.
     */
    public static void loadStage(int weight)
    {
        GameState.carCountMin = ((int[][])GameState.levelData[8])[weight][1];
        GameState.carCountMax = ((int[][])GameState.levelData[8])[weight][2];
        GameState.cargoCountMin = ((int[][])GameState.levelData[8])[weight][3];
        GameState.cargoCountMax = ((int[][])GameState.levelData[8])[weight][4];
        // Left shift then divide gives two thirds of the table speed, rounded down. Example: 90
        // gives 180 / 3 = 60.
        GameState.scrollSpeed = (((int[][])GameState.levelData[8])[weight][0] << 1) / 3;
        GameState.laneCount = 3;
        // Each variant owns a block of 9 frames in sprite set 32. Offsets 0 to 3 are the car
        // colours, and offset 4 is the empty-slot frame used further down.
        GameState.carFrameBase = 0 + (GameState.variant * 9);
        // Clearing the deck first means the cars added next sit at indices 0 to carCount - 1. The
        // option loop depends on this, because it reads cars back with mainDeck.get(car).
        GameState.mainDeck.clear();
        GameState.carCount = Rng.randomInt(GameState.carCountMin, GameState.carCountMax);
        // scrollDistance is the scroll distance that carries the train fully past the screen: the cars start at
        // x = 360 and are 240 apart. Example: 3 cars give 360 + 720 = 1080.
        int scrollDistance = 360 + GameState.carCount * 240;
        // Colours are drawn at random and then probed forward to the next unused one. The probe
        // only ends while a colour is still free, so carCount must be at most 4.
        boolean colorUsed[] = new boolean[4];
        for(int car = 0; car < GameState.carCount; car++)
        {
            Tile tile = GameState.mainDeck.add(1, 0, 0, 0);
            int carX = 360 + car * 240;
            tile.setPosition(carX, 200);
            // The start and end points differ only in x, by scrollDistance, so every tile in the
            // round moves the same distance and the layout stays fixed relative to the train.
            tile.moveTo(carX, 200, carX - scrollDistance, 200, 0);
            int color = Rng.randomInt(0, 3);
            for(; colorUsed[color]; color = (color + 1) % 4) { }
            colorUsed[color] = true;
            tile.setAnimation(32, GameState.carFrameBase + color);
        }

        // Each car has 4 cargo slots, so slot indices run from 0 to carCount * 4 - 1. Icons are
        // probed among 12 and slots among carCount * 4, so cargoCount must not exceed either
        // number or a probe never ends.
        boolean iconUsed[] = new boolean[12];
        boolean slotFilled[] = new boolean[GameState.carCount << 2];
        int cargoCount = Rng.randomInt(GameState.cargoCountMin, GameState.cargoCountMax);
        for(int cargo = 0; cargo < cargoCount; cargo++)
        {
            int icon = Rng.randomInt(0, 11);
            for(; iconUsed[icon]; icon = (icon + 1) % 12) { }
            iconUsed[icon] = true;
            int slotIndex = Rng.randomInt(0, (GameState.carCount << 2) - 1);
            for(; slotFilled[slotIndex]; slotIndex = (slotIndex + 1) % (GameState.carCount << 2)) { }
            slotFilled[slotIndex] = true;
            Tile cargoTile = GameState.mainDeck.add(1, 0, 0, 0);
            // Slot index splits into a car and a slot within it. Example: index 9 is car 2, slot
            // 1.
            int car = slotIndex / 4;
            int slot = slotIndex % 4;
            int carX = 360 + car * 240;
            // Slots are 48 pixels apart, starting 89 pixels left of the car's x. Example: car 0 at
            // 360 has slots at 271, 319, 367 and 415.
            int slotX = carX - 89 + slot * 48;
            cargoTile.moveTo(slotX, 131, slotX - scrollDistance, 131, 0);
            cargoTile.setAnimation(33, icon + 4);
            // The first cargo placed is the one the round asks about, so its icon, car and slot
            // become the target fields.
            if(cargo == 0)
            {
                GameState.cargoIcon = icon;
                GameState.targetCar = car;
                GameState.targetSlot = slot;
                // Adding 1 to 3 and wrapping by 4 never gives back the target slot, so the decoy
                // is always another slot of the same car. Example: slot 2 plus 3 gives slot 1.
                GameState.decoySlot = (slot + Rng.randomInt(1, 3)) % 4;
            }
        }

        // Every slot that got no cargo receives an empty-slot tile. Together with the cargo tiles
        // this covers all carCount * 4 positions of the train.
        for(int slotIndex = 0; slotIndex < GameState.carCount << 2; slotIndex++)
            if(!slotFilled[slotIndex])
            {
                Tile emptyTile = GameState.mainDeck.add(1, 0, 0, 0);
                int car = slotIndex / 4;
                int slot = slotIndex % 4;
                int carX = 360 + car * 240;
                int slotX = carX - 89 + slot * 48;
                emptyTile.moveTo(slotX, 131, slotX - scrollDistance, 131, 0);
                emptyTile.setAnimation(32, 4 + GameState.variant * 9);
            }

        // The front tile sits at x 112, ahead of the first car at 360. The rear tile sits 248 past
        // the last car. Both use the variant's frames after the car blocks.
        Tile front = GameState.mainDeck.add(1, 0, 0, 0);
        front.setPosition(112, 200);
        front.moveTo(112, 200, 112 - scrollDistance, 200, 0);
        front.setAnimation(32, 27 + GameState.variant);
        Tile rear = GameState.mainDeck.add(1, 0, 0, 0);
        int rearX = 360 + (GameState.carCount - 1) * 240 + 248;
        rear.setPosition(rearX, 200);
        rear.moveTo(rearX, 200, rearX - scrollDistance, 200, 0);
        rear.setAnimation(32, 30 + GameState.variant);
        GameState.phase = 1;
        GameState.panelOffset = 350;
        // There is one option per car. In paired mode there are always 4 options, two for each of
        // two cars.
        GameState.choiceCount = GameState.carCount;
        if(GameState.pairedOptions)
            GameState.choiceCount = 4;
        GameState.symbols = new int[GameState.choiceCount];
        // Options walk the cars in order from targetCar and wrap by carCount. Each symbol is the
        // car tile's animation frame plus 5. In paired mode j / 2 repeats each car twice. Example:
        // targetCar 2 and carCount 3 give cars 2, 2, 0, 0.
        for(int j = 0; j < GameState.choiceCount; j++)
        {
            Tile carTile;
            if(GameState.pairedOptions)
            {
                int car = (GameState.targetCar + j / 2) % GameState.carCount;
                carTile = GameState.mainDeck.get(car);
                GameState.symbols[j] = carTile.animation + 5;
            } else
            {
                int car = (GameState.targetCar + j) % GameState.carCount;
                carTile = GameState.mainDeck.get(car);
                GameState.symbols[j] = carTile.animation + 5;
            }
        }

        GameState.correctIndex = Rng.randomInt(0, GameState.choiceCount - 1);
        // When paired and the drawn index is odd, symbols 1 and 3 are swapped. This turns the
        // order A, A, B, B into A, B, B, A.
        if(GameState.pairedOptions && (GameState.correctIndex & 1) == 1)
        {
            int swap = GameState.symbols[1];
            GameState.symbols[1] = GameState.symbols[3];
            GameState.symbols[3] = swap;
        }
        GameState.selectedIndex = GameScreens.initialSlot(GameState.carCount);
        GameState.startCarRound();
    }

    /**
     * Moves every mainDeck tile left by a fixed-point amount per call. Only x changes; each tile
     * keeps its y.
     */
    public static void scrollSprites()
    {
        // The per-second step is 0x3c000 scaled by scrollSpeed percent, and the per-frame step
        // then takes 50/1000 of it. Example: speed 60 gives 147456 per second and 7372 per frame.
        int perSecond = (0x3c000 * GameState.scrollSpeed) / 100;
        int perFrame = (perSecond * 50) / 1000;
        for(int i = 0; i < GameState.mainDeck.items.size(); i++)
        {
            Tile tile = (Tile)GameState.mainDeck.items.elementAt(i);
            tile.fixedX -= perFrame;
            // fixedX keeps the fractional position across calls. The drawn x is converted from it
            // each time, so small per-frame steps still add up.
            tile.setPosition(Rng.fromFixed(tile.fixedX), tile.y);
        }

    }

    /**
     * Draws the train screen each frame. The stage message, background gradient and fixed sprites
     * come first, then the deck, optional lane markers, the answer panel and the header.
     */
    public static void render()
    {
        GameLogic.showStageMessage();
        GameLogic.fillGradient(GameState.graphics, 0, 110, 240, 90, 16, 3846391, 11922165, 0);
        GameState.drawSprite(32, 37 + GameState.variant, 120, 200);
        GameState.drawSprite(32, 55, 120, 200);
        GameState.mainDeck.draw();
        // Lane markers are drawn only in paired mode, one every 80 pixels starting at x 40, for
        // laneCount lanes.
        if(GameState.pairedOptions)
        {
            for(int i = 0; i < GameState.laneCount; i++)
                GameState.drawSprite(32, i + 52, 40 + i * 80, 206);

        }
        if(GameState.contentVisible)
        {
            // showAnswer is true only while screenId is 11, and only for the grid-row call. It is
            // reset to false right after so later drawing does not show the answer.
            GameState.showAnswer = GameState.screenId == 11;
            GameScreens.drawGridRowAt(32, GameState.correctIndex, GameState.selectedIndex, 57, GameState.panelOffset, 32, 40);
            GameState.showAnswer = false;
            GameScreens.drawLabelPair(GameState.getText(518), GameState.getText(511), 0, 220, 33, 0 + GameState.cargoIcon, true, 32, 5, 2, true);
        }
        GameScreens.drawHeader();
        GameScreens.drawTimeLeft(-1, -1);
    }

    /**
     * Starts a memory round in phase 2. The deck is cleared, a 4 by 5 memoryGrid is filled with
     * -1, and boardStages[level][1] symbols are dealt into mainDeck. One of these, at a random
     * position, is marked as the target.
     */
    public static void resetBoard()
    {
        GameState.phase = 2;
        GameState.mainDeck.clear();
        GameState.memoryGrid = new int[4][5];
        GameState.memoryCounts = new int[4];
        for(int i = 0; i < GameState.memoryGrid.length; i++)
        {
            for(int j = 0; j < GameState.memoryGrid[i].length; j++)
                GameState.memoryGrid[i][j] = -1;

        }

        GameState.memoryIndex = 0;
        // usedSlots tracks which of the 5 symbols are taken. pickFreeSlot can hand out only 5
        // distinct values, so boardStages[level][1] must be at most 5.
        GameState.usedSlots = new int[5];
        int target = Rng.randomInt(0, GameState.boardStages[GameState.level][1] - 1);
        for(int pos = 0; pos < GameState.boardStages[GameState.level][1]; pos++)
        {
            if(target == pos)
            {
                GameState.targetSymbol = pickFreeSlot();
                GameState.targetIndex = pos;
                // The target tile is added with second argument 1 and the others with 0.
                // targetSymbol and targetIndex record its symbol and position.
                GameState.mainDeck.add(GameState.targetSymbol, 1, pos, 0);
            } else
            {
                GameState.mainDeck.add(pickFreeSlot(), 0, pos, 0);
            }
        }

        // Each slot tile is reset to a state equal to its own index.
        for(int i = 0; i < GameState.slotDeck.items.size(); i++)
            GameState.slotDeck.get(i).setState(i + 0);

        GameState.chosenColumn = 0;
        GameState.answerTimer = 0;
    }

    /**
     * Draws a symbol 0 to 4 until it finds one not yet in usedSlots, then marks it as taken. A
     * sixth call before usedSlots is reset would loop forever.
     */
    private static int pickFreeSlot()
    {
        int slot;
        do
            slot = Rng.randomInt(0, 4);
        while(GameState.usedSlots[slot] > 0);
        GameState.usedSlots[slot] = 1;
        return slot;
    }

    /**
     * Runs one frame of the memory game. Layout, the time limit and a pending rebuild are handled
     * first, and then the phase machine runs. Phase 2 animates the decks until they settle, phase
     * 3 waits for a column answer, and phase 4 holds the result for 15 frames before asking for a
     * rebuild.
     */
    public static void updateState()
    {
        if(GameState.layoutChanged)
            GameState.layoutMemoryButtons();
        if(GameScreens.checkTimeUp())
            GameState.setScreen(12);
        // A rebuild replaces the slot deck, deals a new board and lays out the buttons again.
        // needsSetup is cleared only after all of it, so the rebuild runs once.
        if(GameState.needsSetup)
        {
            GameScreens.updateLevelValue();
            // The old slot deck is emptied and dropped. Phase 2 calls slotDeck.update on the next
            // frames, so createMemoryDeck must leave a new deck in its place.
            GameState.slotDeck.clear();
            GameState.slotDeck = null;
            GameState.createMemoryDeck();
            resetBoard();
            GameState.layoutMemoryButtons();
            GameState.needsSetup = false;
        }
        switch(GameState.phase)
        {
        case 1:
        default:
            break;

        case 2:
            GameState.mainDeck.update();
            GameState.slotDeck.update();
            // The board counts as settled only when mainDeck has no items left and every slot
            // tile's animation is 3 or less. Either case left unsettled keeps phase 2 running.
            int settled = 1;
            if(GameState.mainDeck.items.size() > 0)
                settled = 0;
            else
                for(int j = 0; j < GameState.slotDeck.items.size(); j++)
                {
                    Tile tile = (Tile)GameState.slotDeck.items.elementAt(j);
                    if(tile.animation > 3)
                    {
                        settled = 0;
                        break;
                    }
                }

            if(settled != 0)
            {
                GameState.phase = 3;
                GameState.elapsed = 0L;
            }
            // Touches on anything but button 201 are thrown away while the board animates. Without
            // this, a tap made during play would count as an answer once phase 3 starts.
            if(GameState.touchedButton != null && GameState.touchedButton.id != 201)
                GameState.touchedButton = null;
            break;

        case 3:
            // Time is counted only while no result is set, so the pause after an answer does not
            // add time.
            if(GameState.result == 0)
                GameScreens.accumulateTime();
            // An answer is taken only while answerTimer is 0. Touching a button gives its id as
            // the column. A key press, checked after the touch, overrides it.
            if(GameState.answerTimer == 0)
            {
                GameState.chosenColumn = -1;
                if(GameState.touchedButton != null && GameState.touchedButton.id != 201)
                {
                    GameState.chosenColumn = GameState.touchedButton.id;
                    GameState.touchedButton = null;
                }
                // The four key codes map to columns 2, 3, 0 and 1 in that order of checking, so
                // only the first one held counts.
                if(GameState.isKeyPressed(8200))
                    GameState.chosenColumn = 2;
                else
                if(GameState.isKeyPressed(130))
                    GameState.chosenColumn = 3;
                else
                if(GameState.isKeyPressed(516))
                    GameState.chosenColumn = 0;
                else
                if(GameState.isKeyPressed(2049))
                    GameState.chosenColumn = 1;

                // The allowed columns grow with the level: 0 and 1 below level 33, 0 to 2 from 33
                // to 65, and 0 to 3 from 66 on. Example: at level 40, column 3 is ignored and the
                // game keeps waiting.
                if(GameState.chosenColumn >= 0 && (GameState.level < 33 && GameState.chosenColumn <= 1 || GameState.level >= 33 && GameState.level < 66 && GameState.chosenColumn <= 2 || GameState.level >= 66 && GameState.chosenColumn <= 3))
                {
                    // The answer is right when any entry of the chosen memoryGrid row equals
                    // targetIndex. Otherwise it stays -1.
                    GameState.result = -1;
                    for(int k = 0; k < GameState.memoryGrid[GameState.chosenColumn].length; k++)
                        if(GameState.memoryGrid[GameState.chosenColumn][k] == GameState.targetIndex)
                            GameState.result = 1;

                    GameState.slotDeck.get(GameState.memoryIndex).setState(22 + GameState.memoryIndex);
                    // The timer is raised here and again by the block below on the same frame. It
                    // therefore reads 2 after the answering frame and reaches 15 thirteen frames
                    // later.
                    GameState.answerTimer++;
                }
            }
            if(GameState.answerTimer > 0)
            {
                GameState.answerTimer++;
                if(GameState.answerTimer == 15)
                {
                    // Result icon 2 is shown for a right answer and 3 for anything else.
                    GameState.resultIcon = GameState.result != 1 ? 3 : 2;
                    GameState.phase = 4;
                    GameState.frameCounter = 0;
                    GameScreens.resolveRound();
                }
            }
            break;

        case 4:
            // Phase 4 shows the result for 15 frames. It then clears result and sets needsSetup,
            // so the next call deals a new board in phase 2.
            GameState.frameCounter++;
            if(GameState.frameCounter >= 15)
            {
                GameState.result = 0;
                GameState.needsSetup = true;
                GameState.phase = 2;
            }
            break;
        }

    }

    /**
     * Sets up the pad game. Four pad tiles are placed on a ring of radius 60 around (120, 220),
     * one QUARTER_TURN apart. The sine and cosine values are multiplied by 60 and then brought
     * back to pixels with fromFixed. A stage is then picked from the table at levelData[11] and
     * its first round is loaded.
     */
    public static void init()
    {
        GameState.mainDeck = new Deck(1, 8, 0);
        GameState.simonPads = new Tile[4];
        for(int i = 0; i < 4; i++)
        {
            Tile tile = GameState.mainDeck.add(1, 0, 0, 0);
            tile.x = 120 + Rng.fromFixed((long)(Rng.cosine(i * GameState.QUARTER_TURN) * 60));
            tile.y = 220 + Rng.fromFixed((long)(Rng.sine(i * GameState.QUARTER_TURN) * 60));
            tile.setAnimation(33, i + 16);
            GameState.simonPads[i] = tile;
        }

        // pickStage is given the row count of levelData[11]. loadRound then reads row
        // GameState.level, so the level it leaves must be a valid row.
        GameState.pickStage(((int[][])GameState.levelData[11]).length);
        loadRound(GameState.level);
    }

    /**
     * Loads one round of the pad game from row levelWeight of levelData[11]. Column 0 is the delay
     * and columns 1 and 2 the sequence length range. The pads are reset to their idle frames 16 to
     * 19, and a random pad sequence is built. The round starts with sequencePos at 0 and both
     * timers running.
     */
    public static void loadRound(int levelWeight)
    {
        GameState.simonDelay = ((int[][])GameState.levelData[11])[levelWeight][0];
        GameState.sequenceMin = ((int[][])GameState.levelData[11])[levelWeight][1];
        GameState.sequenceMax = ((int[][])GameState.levelData[11])[levelWeight][2];
        for(int i = 0; i < 4; i++)
            GameState.simonPads[i].setAnimation(33, i + 16);

        int length = Rng.randomInt(GameState.sequenceMin, GameState.sequenceMax);
        GameState.sequence = new int[length];
        GameState.sequencePos = 0;
        for(int k = 0; k < length; k++)
        {
            // Each entry is a pad number 0 to 3. It is redrawn while it equals the previous one,
            // so the same pad never appears twice in a row.
            GameState.sequence[k] = Rng.randomInt(0, 100) % 4;
            for(; k >= 1 && GameState.sequence[k] == GameState.sequence[k - 1]; GameState.sequence[k] = Rng.randomInt(0, 100) % 4) { }
        }

        GameState.phase = 2;
        PuzzleScreens.resetInput();
        // Timer 0 gets the stage delay and timer 1 a fixed 300.
        GameState.startTimer(0, GameState.simonDelay);
        GameState.startTimer(1, 300);
        GameState.startSimonRound();
    }

    /**
     * Flashes pad pad with frame pad of sprite set 33 and plays sound pad + 7. Pads 0 to 3 use
     * sounds 7 to 10.
     */
    public static void pressPad(int pad)
    {
        GameState.simonPads[pad].playAnimation(33, pad + 0);
        GameState.playSound(pad + 7);
    }

    /**
     * A pad goes back to its idle frame only when it shows its flash frame and that animation has
     * finished. A pad still flashing is left alone.
     */
    public static void releasePads()
    {
        for(int i = 0; i < 4; i++)
            if(GameState.simonPads[i].animation == i + 0 && GameState.simonPads[i].isAnimationDone())
                GameState.simonPads[i].setAnimation(33, i + 16);

    }

    /**
     * Reverses the five numbers in place through a copy, so a rising sequence becomes a falling
     * one. It works on exactly 5 entries.
     */
    private static void reversePattern()
    {
        int copy[] = new int[5];
        for(int j = 0; j < 5; j++)
            copy[j] = GameState.numbers[j];

        for(int k = 0; k < 5; k++)
            GameState.numbers[k] = copy[4 - k];

    }

    /**
     * Builds a five-number sequence for the level. patternStages[level] gives the start range in
     * columns 1 and 0, the signed rule in column 2, and in column 3 whether the last number is the
     * hidden one. The magnitude of the rule chooses the formula. A negative rule reverses the
     * sequence or runs it downward. differences gets one display string per gap, and targetValue
     * is the hidden number. Rules outside 1 to 5 leave all numbers at 0.
     */
    public static void buildSequence()
    {
        GameState.revealCounter = 0;
        GameState.numbers = new int[5];
        // The hidden number is always the first or the last, never one in the middle.
        if(GameState.patternStages[GameState.level][3] == 0)
            GameState.missingIndex = 0;
        else
            GameState.missingIndex = 4;
        GameState.differences = new String[4];
        int rule = GameState.patternStages[GameState.level][2];
        // The first number is drawn between column 1 as the lower bound and column 0 as the upper
        // bound.
        int first = Rng.randomInt(GameState.patternStages[GameState.level][1], GameState.patternStages[GameState.level][0]);
        int step = 0;
        int delta = 0;
        String sign = "+";
        switch(Math.abs(rule))
        {
        case 4:
            // From level 66 on, both the step and its change come from wider ranges.
            if(GameState.level < 66)
            {
                step = Rng.randomInt(2, 5);
                delta = Rng.randomInt(2, 5);
            } else
            {
                step = Rng.randomInt(4, 10);
                delta = Rng.randomInt(3, 7);
            }
            GameState.numbers[0] = first;
            if(rule == 4)
            {
                // With this rule the step shrinks by delta each time. Example: a start of 10, step = 5
                // and delta = 2 gives 10, 15, 18, 19, 18.
                for(int i = 1; i < 5; i++)
                    GameState.numbers[i] = GameState.numbers[i - 1] + step - delta * (i - 1);

            } else
            if(rule == -4)
            {
                // The mirror of rule 4: each step goes down, and the drop gets smaller by delta
                // each time. Example: 10, step 5 and delta 2 give 10, 5, 2, 1, 2.
                for(int i = 1; i < 5; i++)
                    GameState.numbers[i] = GameState.numbers[i - 1] - step + delta * (i - 1);

            }
            break;

        case 3:
            if(GameState.level < 66)
            {
                step = Rng.randomInt(2, 5);
                delta = Rng.randomInt(2, 5);
            } else
            {
                step = Rng.randomInt(4, 10);
                delta = Rng.randomInt(3, 7);
            }
            GameState.numbers[0] = first;
            if(rule == 3)
            {
                // With this rule the step grows by delta each time. Example: a start of 10, step = 3 and
                // delta = 2 gives 10, 13, 18, 25, 34.
                for(int j = 1; j < 5; j++)
                    GameState.numbers[j] = GameState.numbers[j - 1] + step + delta * (j - 1);

            } else
            if(rule == -3)
            {
                // The mirror of rule 3: each step goes down by more each time. Example: 10, step 3
                // and delta 2 give 10, 7, 2, -5, -14.
                for(int i = 1; i < 5; i++)
                    GameState.numbers[i] = GameState.numbers[i - 1] - step - delta * (i - 1);

            }
            break;

        case 2:
            // Rule 2 multiplies by 2 or 3 each time. Example: 3 with step 2 gives 3, 6, 12, 24,
            // 48, and rule -2 reverses this to 48, 24, 12, 6, 3.
            step = Rng.randomInt(2, 3);
            GameState.numbers[0] = first;
            for(int i = 1; i < 5; i++)
                GameState.numbers[i] = GameState.numbers[i - 1] * step;

            if(rule == -2)
                reversePattern();
            break;

        case 1:
            // Rule 1 adds a constant step, whose range grows at levels 11 and 27. Example: 4 with
            // step 3 gives 4, 7, 10, 13, 16, and rule -1 reverses it so each gap is -3.
            if(GameState.level < 11)
                step = Rng.randomInt(1, 5);
            else
            if(GameState.level < 27)
                step = Rng.randomInt(5, 15);
            else
                step = Rng.randomInt(10, 30);
            GameState.numbers[0] = first;
            for(int i = 1; i < 5; i++)
                GameState.numbers[i] = GameState.numbers[i - 1] + step;

            if(rule == -1)
                reversePattern();
            break;

        case 5:
            // Rule 5 multiplies and then adds. Example: 2 with step 2 and delta 3 gives 2, 7, 17,
            // 37, 77.
            step = Rng.randomInt(2, 3);
            delta = Rng.randomInt(2, 20);
            GameState.numbers[0] = first;
            for(int i = 1; i < 5; i++)
                GameState.numbers[i] = GameState.numbers[i - 1] * step + delta;

            break;

        default:
            break;
        }
        // Multiplying sequences show their ratio instead of a difference. A reversed one shows
        // "/step", because it divides.
        if(Math.abs(rule) == 2)
        {
            if(rule == 2)
            {
                for(int i = 0; i < 4; i++)
                    GameState.differences[i] = (new StringBuffer()).append("*").append(step).toString();

            } else
            {
                for(int i = 0; i < 4; i++)
                    GameState.differences[i] = (new StringBuffer()).append("/").append(step).toString();

            }
        } else
        {
            for(int i = 0; i < 4; i++)
            {
                // The "+" sign is dropped once a negative step appears. The negative number then
                // carries its own "-", and sign stays empty for the remaining steps.
                if(GameState.numbers[i + 1] - GameState.numbers[i] < 0)
                    sign = "";
                GameState.differences[i] = (new StringBuffer()).append(sign).append(GameState.numbers[i + 1] - GameState.numbers[i]).toString();
            }

        }
        // The hidden number is kept in targetValue before number entry starts, and drawSequence
        // shows it when the answer is wrong.
        GameState.targetValue = GameState.numbers[GameState.missingIndex];
        GameState.promptText = GameState.getText(523);
        GameScreens.startNumberEntry();
    }

    /**
     * Draws the sequence screen. It shows an on-screen keypad, the panel sprite, the numbers
     * appearing one by one with the hidden one left out, the digits typed so far with a blinking
     * cursor, and the right number after a wrong answer.
     */
    public static void drawSequence()
    {
        GameLogic.showStageMessage();
        GameScreens.drawTimeLeft(-1, -1);
        GameScreens.drawHeader();
        if(GameState.contentVisible)
        {
            for(int i = 0; i < GameState.keypadChars.length; i++)
            {
                // Keys use colour flag 5. The key at pressedKey - 1 uses 9, which makes pressedKey
                // one-based. A pressedKey of 100 puts every key back to 5.
                int keyColor = 5;
                if(i == GameState.pressedKey - 1)
                    keyColor = 9;
                if(GameState.pressedKey == 100)
                    keyColor = 5;
                char c = GameState.keypadChars[i];
                int keyX = 50 + i * (GameState.keySpacing + 18);
                int keyY = 190 + GameState.keypadOffsetY;
                // Keys come in rows of five. From index 5 on, a key drops 30 pixels and moves back
                // five columns. Example: with keySpacing 20, key 6 lands at x 88, one column in
                // from the left.
                if(i > 4)
                {
                    keyY += 30;
                    keyX -= 5 * (GameState.keySpacing + 18);
                }
                GameState.fillBox(GameState.graphics, keyX - 15, keyY - 8, 28, 28, 9430005);
                GameState.graphics.setColor(0, 73, 134);
                GameState.graphics.drawRect(keyX - 15, keyY - 8, 28, 28);
                GameState.drawText((new StringBuffer()).append("").append(c).toString(), keyX, keyY, 0x1010 | keyColor, 0);
            }

            // The panel is drawn twice: frame 0 at alpha 111 and frame 1 at full alpha. The alpha
            // is set back to 255 so later users of sprite 41 are not faded.
            GameState.sprites[41].alpha = 111;
            GameState.sprites[41].drawFrame(GameState.graphics, 0, 120, 175, 0);
            GameState.sprites[41].alpha = 255;
            GameState.sprites[41].drawFrame(GameState.graphics, 1, 120, 175, 0);
            int numberX = 36;
            // revealCounter rises by one per draw up to 25. Number i shows once the counter
            // reaches 5 * i, so a new number appears every 5 frames and all five are up by 20.
            if(GameState.revealCounter < 25)
                GameState.revealCounter++;
            for(int i = 0; i < 5; i++)
            {
                if(i * 5 > GameState.revealCounter)
                    continue;
                // The hidden slot draws no number of its own. After a wrong, full entry it draws
                // text 524 with the right value at y 280. The typed digits are drawn further down.
                if(GameState.missingIndex == i)
                {
                    if(GameState.inputLength != 0)
                    {
                        if(GameState.inputLength >= GameState.inputMaxLength && GameState.result != 1 && GameState.result == -1)
                            GameState.drawText((new StringBuffer()).append(GameState.getText(524)).append(GameState.targetValue).toString(), 120, 280, 4112, 0);
                        if(GameState.result == -1 && GameState.result == -1)
                            ;
                    }
                } else
                {
                    GameState.drawText((new StringBuffer()).append("").append(GameState.numbers[i]).toString(), numberX, 140, 20496, 0);
                }
                numberX += 42;
            }

            GameState.entryDrawn = false;
            GameScreens.drawCaption(GameState.getText(523), 60, false);
            // The entry sits in the hidden number's column: x 36 when the first number is hidden
            // and 204 when the last is.
            int inputX = 36 + 42 * GameState.missingIndex;
            GameState.textWidth = 0;
            // The typed digits use colour 1 after a right answer, 2 after a wrong one and 3 while
            // waiting.
            int col = 3;
            if(GameState.result == 1)
                col = 1;
            else
            if(GameState.result == -1)
                col = 2;
            if(GameState.inputLength != 0)
                GameState.drawText((new StringBuffer()).append("").append(GameState.inputValue).toString(), inputX, 140, 0x5010 | col, 0);
            // The cursor shows 5 of every 8 ticks while more digits fit. textWidth was zeroed
            // above, so with no input the cursor sits at inputX, and after a value is drawn it
            // reads the width that drawText left there.
            if(GameState.getTick() % 8 < 5 && GameState.inputLength < GameState.inputMaxLength)
                GameState.drawText("_", inputX + GameState.textWidth / 2, 140, 0x5000 | col, 0);
            if(GameState.inputLength != 0)
                GameState.drawSoftKeys(-1, 549);
        }
    }

    /**
     * Sets accuracyRating from the fast and normal hit counts. It is -1 with no answers, 0 for a
     * low score, 2 for a score in a middle band, and 1 otherwise.
     */
    public static void computeRating()
    {
        if((GameState.rightAnswers + GameState.wrongAnswers) == 0)
        {
            GameState.accuracyRating = -1;
            return;
        }
        int perfectHits = GameState.fastCount;
        int goodHits = GameState.normalCount;
        // Fast hits count double and the sum is scaled by 256 over all answers. Example: 4 fast
        // and 2 normal hits in 10 answers give 10 * 256 / 10 = 256.
        GameState.accuracyRating = ((perfectHits << 1) + goodHits << 8) / (GameState.rightAnswers + GameState.wrongAnswers);
        if(GameState.accuracyRating < 128)
        {
            GameState.accuracyRating = 0;
            return;
        }
        // The rating is 2 only for values from 384 to 639, and 1 for the others. Example: 8 fast
        // hits in 10 answers give 409 and a rating of 2, while the 256 above gives 1.
        if(!(GameState.accuracyRating - 256 < 128 || GameState.accuracyRating - 512 >= 128))
            GameState.accuracyRating = 2;
        else
            GameState.accuracyRating = 1;
    }

    /**
     * Fills four grades, each 0 to 3. Grade 0 comes from the note total together with accuracy,
     * grade 1 from accuracy, grade 2 from the best streak and grade 3 from accuracyRating. The
     * note-total thresholds come from the song table row for gameType.
     */
    public static void computeScores()
    {
        GameState.grades = new int[4];
        // The note total is all answers plus bonusNotes, and it is compared with three thresholds.
        int noteTotal = (GameState.rightAnswers + GameState.wrongAnswers) + GameState.bonusNotes;
        // Song rows whose column 0 is 3 hold three threshold sets, at columns 1, 4 and 7, one per
        // level band. Other rows use column 1.
        int column = 1;
        if(GameState.songTable[GameState.gameType][0] == 3)
            if(GameState.level < 33)
                column = 1;
            else
            if(GameState.level >= 33 && GameState.level < 66)
                column = 4;
            else
                column = 7;
        // Each threshold is scaled with timeSeconds by scaleValue and then cut to four fifths. The
        // low threshold is at column, mid at column + 1 and high at column + 2. Example: a scaled
        // value of 100 becomes 80.
        int scaledHigh = GameState.scaleValue(GameState.songTable[GameState.gameType][(column + 3) - 1], GameState.timeSeconds, 50);
        int scaledMid = GameState.scaleValue(GameState.songTable[GameState.gameType][(column + 2) - 1], GameState.timeSeconds, 50);
        int scaledLow = GameState.scaleValue(GameState.songTable[GameState.gameType][(column + 1) - 1], GameState.timeSeconds, 50);
        int high = (scaledHigh << 2) / 5;
        int mid = (scaledMid << 2) / 5;
        int low = (scaledLow << 2) / 5;
        // Grade 3 needs the high threshold and 90 accuracy. Grade 2 needs mid with 75. Grade 1
        // needs low with 50, or mid-to-low with 65.
        if(noteTotal >= high && GameState.accuracy >= 90)
            GameState.grades[0] = 3;
        else
        if(noteTotal >= mid && GameState.accuracy >= 75 || noteTotal < high && noteTotal >= mid && GameState.accuracy >= 90)
            GameState.grades[0] = 2;
        else
        if(noteTotal >= low && GameState.accuracy >= 50 || noteTotal < mid && noteTotal >= low && GameState.accuracy >= 65)
            GameState.grades[0] = 1;
        else
            GameState.grades[0] = 0;
        if(GameState.accuracy >= 90)
            GameState.grades[1] = 3;
        else
        if(GameState.accuracy >= 75)
            GameState.grades[1] = 2;
        else
        if(GameState.accuracy >= 50)
            GameState.grades[1] = 1;
        else
            GameState.grades[1] = 0;
        // Grade 1 is capped at 2 when the note total is below the mid threshold, however high the
        // accuracy.
        if(noteTotal < mid && GameState.grades[1] == 3)
            GameState.grades[1] = 2;
        // A streak of 10 or more gives 3, as does a streak that covers every answer and reaches
        // the high threshold. A streak of 5 to 9 gives 2, 2 to 4 gives 1, and 0 or 1 gives 0.
        if(GameState.bestStreak >= 10 || GameState.bestStreak == (GameState.rightAnswers + GameState.wrongAnswers) && GameState.bestStreak >= high)
            GameState.grades[2] = 3;
        else
        if(GameState.bestStreak >= 5)
            GameState.grades[2] = 2;
        else
        if(GameState.bestStreak <= 1)
            GameState.grades[2] = 0;
        else
        if(GameState.bestStreak < 5)
            GameState.grades[2] = 1;
        // Rating 2 maps to grade 3, rating 1 to grade 1, and 0 or -1 to grade 0. The rating is
        // never turned into grade 2 here.
        if(GameState.accuracyRating == 2)
            GameState.grades[3] = 3;
        else
        if(GameState.accuracyRating == 1)
            GameState.grades[3] = 1;
        else
        if(GameState.accuracyRating <= 0)
            GameState.grades[3] = 0;
        if(noteTotal < mid && GameState.grades[3] == 3)
            GameState.grades[3] = 2;
    }

    /**
     * Turns the four grades into a rank from 0 (best) to 6 and into rankPoints. It keeps the
     * lowest rank seen for this game entry and variant in saveData and raises the entry's play
     * counter. Then it saves and publishes roundRating and roundTime. computeScores must have
     * filled grades first.
     */
    public static void computeResult()
    {
        int total = 0;
        int best = 0;
        int poor = 0;
        int good = 0;
        int fair = 0;
        for(int i = 0; i < GameState.grades.length; i++)
        {
            if(GameState.grades[i] == 3)
                best++;
            else
            if(GameState.grades[i] == 2)
                good++;
            else
            if(GameState.grades[i] == 1)
                fair++;
            else
            if(GameState.grades[i] == 0)
                poor++;
            // Each grade is multiplied by its weight in gradeWeights before the sum is turned into
            // a tier.
            total += GameState.grades[i] * GameState.gradeWeights[i];
        }

        // The weighted grade total is rescaled by 256/5, and the 128-wide margins round it to the
        // nearest multiple of 256. Example: a total of 8 gives 409, and 409 - 256 = 153, which is
        // not below 128, while 409 - 512 is, so tier = 2. Anything at or beyond 896 falls back to 1.
        int tier = (total << 8) / 5;
        if(tier < 128)
        {
            tier = 0;
        } else
        {
            if(tier - 256 < 128)
                tier = 1;
            else
                if(tier - 512 < 128)
                tier = 2;
            else
                if(tier - 768 < 128)
                tier = 3;
            else
                tier = 1;
        }
        // Four grades of 3 always give rank 0. Tier 3 gives 1. Tier 2, or three grades of 2, gives
        // 1 when the 3s outweigh any 0s and 2 otherwise. Tier 1, or three grades of 1, gives 4
        // with any 0, 2 with at least two 2s, and 3 otherwise. The rest gives 5 with exactly two
        // 0s and 6 otherwise.
        if(best == 4)
        {
            GameState.rank = 0;
        } else
        {
            if(tier == 3)
                GameState.rank = 1;
            else
                if(tier == 2 || good >= 3)
                {
                if(best > 0)
                {
                    if(best == 1 && poor == 0 || best > 1)
                        GameState.rank = 1;
                    else
                        GameState.rank = 2;
                } else
                {
                    GameState.rank = 2;
                }
            } else
                if(tier == 1 || fair >= 3)
                {
                if(poor > 0)
                    GameState.rank = 4;
                else
                if(good >= 2)
                    GameState.rank = 2;
                else
                    GameState.rank = 3;
            } else
            if(poor == 2)
                GameState.rank = 5;
            else
                GameState.rank = 6;
        }
        if(GameState.rank == 0)
            if(best < 4)
                GameState.rank = 1;
        // Rank 0 or 1 without a single grade of 3 drops to 2.
        if(GameState.rank == 1 || GameState.rank == 0)
            if(best == 0)
                GameState.rank = 2;
        // Points go 13 for ranks 0 and 1, then fall by 2 per rank down to 3 for rank 6.
        if(GameState.rank == 1 || GameState.rank == 0)
            GameState.rankPoints = 13;
        if(GameState.rank == 2)
            GameState.rankPoints = 11;
        if(GameState.rank == 3)
            GameState.rankPoints = 9;
        if(GameState.rank == 4)
            GameState.rankPoints = 7;
        if(GameState.rank == 5)
            GameState.rankPoints = 5;
        if(GameState.rank == 6)
            GameState.rankPoints = 3;
        int category = GameState.currentCategory();
        int slot = GameState.gameSlotOf(category, GameState.gameType);
        // entry assumes at most 5 game slots per category, and the rank bytes assume 3 variants per
        // entry.
        int entry = category * 5 + slot;
        if(GameState.gameMode != 1)
        {
            // Lower ranks are better, so the stored byte is overwritten only by a smaller rank.
            // This is skipped when gameMode is 1.
            byte storedRank = GameState.saveData[404 + entry * 3 + GameState.variant];
            if(storedRank > GameState.rank)
                GameState.saveData[404 + entry * 3 + GameState.variant] = (byte)GameState.rank;
        }
        // Each entry has a 4-byte play counter at 521 + 4 * entry, which is raised on every result,
        // whatever the play mode.
        int plays = Rng.readInt(GameState.saveData, 521 + (entry << 2));
        Rng.writeInt(GameState.saveData, 521 + (entry << 2), plays + 1);
        // Saving happens after both the rank and the play counter are written, so the two go to
        // storage together.
        GameState.saveProgress(true);
        // The game's rating 0..6 (6 best) and its points, as the result screens read them.
        GameState.roundRating = 6 - GameState.rank;
        // roundRating turns the rank around so that higher is better: rank 0 gives 6 and rank 6
        // gives 0.
        GameState.roundTime = GameState.answerPoints;
    }

    /**
     * Builds the pipe puzzle from row levelWeight of levelData[13]. Columns are pipeCount,
     * choiceCount and swapCount. Each board has 16 border slots, four per side. A free slot holds
     * 0, a pipe start holds 0x200, its end slot and its colour shifted left by 16, and an end
     * holds 0x100 with its start slot. Board 0 is the original. Every other board is a copy with
     * swapCount ends moved, rebuilt until it differs from every earlier board.
     */
    public static void loadPipes(int levelWeight)
    {
        GameState.pipeCount = ((int[][])GameState.levelData[13])[levelWeight][0];
        GameState.choiceCount = ((int[][])GameState.levelData[13])[levelWeight][1];
        GameState.swapCount = ((int[][])GameState.levelData[13])[levelWeight][2];
        GameState.colorOffset = Rng.randomInt(0, 7);
        GameState.pipeBoards = new int[GameState.choiceCount][16];
        int original[] = GameState.pipeBoards[0];
        for(int j = 0; j < GameState.pipeCount; j++)
        {
            int size = original.length;
            // Free start slots are found by probing forward from a random slot, so pipeCount must
            // leave free slots or the probe never ends.
            int start = Rng.randomInt(0, size - 1);
            for(; original[start] != 0; start = (start + 1) % size) { }
            original[start] = 1;
            int side = start / 4;
            // The end is drawn from the 12 slot numbers after the start's side and wrapped by 16,
            // so it always lies on one of the other three sides. Example: start 5 on side 1 draws
            // from 8 to 19, which covers slots 8 to 15 and 0 to 3.
            int last = ((side + 4) << 2) - 1;
            int probe = Rng.randomInt(((side + 1) << 2), last);
            int drawn = probe;
            // The code searches upward for a free slot first. If that reaches last without success,
            // it restarts from the drawn slot and searches downward.
            for(; original[((probe % size))] != 0 && probe != last; probe++) { }
            if(original[((probe % size))] != 0)
                probe = drawn;
            for(; original[((probe % size))] != 0 && probe >= 0; probe--) { }
            int end = probe % size;
            original[end] = 0x100 | start;
            // Colour is (j + colorOffset) % 8, so the pipes on one board get different colours
            // while pipeCount is 8 or less.
            original[start] = 0x200 | end | (((j + GameState.colorOffset) % 8) << 16);
        }

        for(int option = 1; option < GameState.choiceCount; option++)
        {
            boolean duplicate;
            do
            {
                int copy[] = GameState.pipeBoards[option];
                int size = original.length;
                // Each attempt starts again from a fresh copy of the original, so moves from a
                // rejected attempt do not pile up.
                System.arraycopy(original, 0, copy, 0, size);
                for(int swap = 0; swap < GameState.swapCount; swap++)
                {
                    // The anchor is the first used slot at or after a random index. Its low byte
                    // names the partner slot, and that partner is the one moved.
                    int anchor = Rng.randomInt(0, size - 1);
                    for(; copy[anchor] == 0; anchor = (anchor + 1) % size) { }
                    int oldEnd = copy[anchor] & 0xff;
                    int newEnd;
                    // A new slot is drawn off the anchor's side until it differs from the current
                    // partner.
                    for(newEnd = oldEnd; newEnd == oldEnd;)
                    {
                        int side = anchor / 4;
                        int last = ((side + 4) << 2) - 1;
                        newEnd = Rng.randomInt(((side + 1) << 2), last) % copy.length;
                    }

                    // When the new slot is free, the partner entry moves there, the old place is
                    // cleared, and the anchor is pointed at the new slot.
                    if(copy[newEnd] == 0)
                    {
                        copy[newEnd] = copy[oldEnd];
                        copy[oldEnd] = 0;
                        copy[anchor] = copy[anchor] & 0xffffff00 | newEnd;
                        continue;
                    }
                    // When the new slot is taken, the two pipes trade ends. The displaced entry
                    // moves to the old place, and its own partner is pointed there. This keeps
                    // every start and end pointing at each other.
                    int displaced = copy[newEnd];
                    copy[newEnd] = copy[oldEnd];
                    copy[anchor] = copy[anchor] & 0xffffff00 | newEnd;
                    copy[oldEnd] = displaced;
                    int otherAnchor = displaced & 0xff;
                    copy[otherAnchor] = copy[otherAnchor] & 0xffffff00 | oldEnd;
                }

                // The check compares all 16 entries against each earlier board, the original
                // included. The do loop ends only once a board with some difference is made.
                duplicate = false;
                for(int earlier = 0; earlier < option; earlier++)
                {
                    int other[] = GameState.pipeBoards[earlier];
                    int current[] = GameState.pipeBoards[option];
                    int n = other.length;
                    boolean same = true;
                    for(int i = 0; i < n; i++)
                    {
                        if(other[i] == current[i])
                            continue;
                        same = false;
                        break;
                    }

                    if(same)
                        duplicate = true;
                }

            } while(duplicate);
        }

        GameState.panelOffset = 350;
        GameState.pictureX = 360;
        // symbols is only allocated here and left at zeros. correctIndex and selectedIndex are
        // drawn from the option count.
        GameState.symbols = new int[GameState.choiceCount];
        GameState.correctIndex = Rng.randomInt(0, GameState.choiceCount - 1);
        GameState.selectedIndex = GameScreens.initialSlot(GameState.choiceCount);
        GameState.phase = 0;
        GameState.startPipeRound();
    }

    /**
     * Computes two points for border slot {@code slot} of a square of size {@code size} centred on (cx, cy). The first
     * point lies on the border edge, and the second lies 12 pixels outside it for the end marker.
     * Sides are numbered 0 top, 1 left, 2 bottom, 3 right. Slot positions run in opposite
     * directions on opposite sides, so the order goes round the square.
     */
    private static void computePipeEnds(int out[], int slot, int cx, int cy, int size)
    {
        // A side is split into four slots, and halfStep centres each point in its slot. In
        // offsets, side 0 has x = 0 with its marker 12 further left, side 1 has y = 0 with its
        // marker above, side 2 has x = size, and side 3 has y = size. Example: size 96 gives slot
        // 0 at y 84 and slot 3 at y 12.
        int step = size / 4;
        int halfStep = step >> 1;
        int side = slot / 4;
        if(side == 0)
        {
            out[0] = 0;
            out[1] = (4 - slot) * step - halfStep;
            out[2] = -12;
            out[3] = out[1];
        }
        if(side == 1)
        {
            out[0] = ((slot - 4) * step) + halfStep;
            out[1] = 0;
            out[2] = out[0];
            out[3] = -12;
        }
        if(side == 2)
        {
            out[0] = size;
            out[1] = ((slot - 8) * step) + halfStep;
            out[2] = size + 12;
            out[3] = out[1];
        }
        if(side == 3)
        {
            out[0] = (16 - slot) * step - halfStep;
            out[1] = size;
            out[2] = out[0];
            out[3] = size + 12;
        }
        // The offsets are moved so that the square is centred on (cx, cy). Example: cx 120 and
        // size 96 put the left edge at x 72.
        out[0] += cx - (size >> 1);
        out[1] += cy - (size >> 1);
        out[2] += cx - (size >> 1);
        out[3] += cy - (size >> 1);
    }

    /**
     * Draws the line doubled or tripled in width. With thin set, only the +1 offsets are added,
     * which gives a thinner line.
     */
    private static void drawThickLine(int x1, int y1, int x2, int y2, boolean thin)
    {
        // The thin form draws 3 lines: the line itself and copies one pixel right and one pixel
        // down. The full form adds the left and up copies, for 5 lines.
        GameState.graphics.drawLine(x1, y1, x2, y2);
        GameState.graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        if(!thin)
            GameState.graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        GameState.graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        if(!thin)
            GameState.graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
    }

    /**
     * Draws every pipe of a board. Only start entries are used, so each pipe is drawn once. A line
     * runs from the start slot's edge point to the end slot's edge point, in the pipe colour. With
     * withEnds, a stub out to the end marker and the end sprites are added as well.
     */
    public static void drawPipes(int board[], int cx, int cy, int size, boolean withEnds, boolean highlight, boolean thin)
    {
        int n = board.length;
        int from[] = new int[4];
        int to[] = new int[4];
        for(int slot = 0; slot < n; slot++)
        {
            if((board[slot] & 0x200) == 0)
                continue;
            computePipeEnds(from, slot, cx, cy, size);
            computePipeEnds(to, board[slot] & 0xff, cx, cy, size);
            int color;
            // The colour index sits in bits 16 to 23 and selects the line colour from pipeColors.
            GameState.graphics.setColor(GameState.pipeColors[color = (board[slot] >> 16) & 0xff]);
            drawThickLine(from[0], from[1], to[0], to[1], thin);
            if(withEnds)
                drawThickLine(to[0], to[1], to[2], to[3], thin);
            if(withEnds)
            {
                // Highlighted pipes use palette color and the others use color + 8. Frame side (0
                // to 3) marks the start, frame 4 the end marker, and side + 5 lays a highlight
                // over the start.
                GameState.sprites[16].setPalette(highlight ? color : color + 8);
                int side = slot / 4;
                GameState.drawSprite(16, side + 0, from[0], from[1]);
                GameState.drawSprite(16, 4, to[2], to[3]);
                if(highlight)
                    GameState.drawSprite(16, side + 5, from[0], from[1]);
            }
        }

    }

    /**
     * Sets up the word-memory round from puzzleStages[level], whose columns are wordCount,
     * memorizeTime and choiceCount. Words come from a pool of 10 text ids per wordTextBase entry.
     * One word is held back and shown last in shownWords, and the choices hold that word plus
     * wrong words taken from its own group of ten when possible.
     */
    public static void setupPuzzle()
    {
        GameState.memorizeTime = GameState.puzzleStages[GameState.level][1];
        GameState.wordCount = GameState.puzzleStages[GameState.level][0];
        GameState.choiceCount = GameState.puzzleStages[GameState.level][2];
        GameState.words = new int[GameState.wordCount];
        GameState.shownWords = new int[GameState.wordCount];
        GameState.choices = new int[GameState.choiceCount];
        GameState.choiceSelection = GameScreens.initialSlot(GameState.choiceCount);
        GameState.phase = 0;
        // Pool entry e stands for text id wordTextBase[e / 10] + e % 10. Example: entry 23 is
        // wordTextBase[2] + 3. usedPool stops any entry being used twice.
        GameState.usedPool = new int[GameState.poolSize = GameState.wordTextBase.length * 10];
        for(int i = 0; i < GameState.words.length; i++)
        {
            int dest[] = GameState.words;
            int entry;
            do
                entry = Rng.randomInt(0, GameState.poolSize - 1);
            while(GameState.usedPool[entry] > 0);
            GameState.usedPool[entry] = 1;
            dest[i] = GameState.wordTextBase[entry / 10] + entry % 10;
        }

        GameState.missingWord = Rng.randomInt(0, GameState.words.length - 1);
        int shown[] = new int[GameState.words.length];
        // The first wordCount - 1 shown words are the other words in random order. The held-back
        // word always takes the last place.
        for(int j = 0; j < GameState.shownWords.length - 1; j++)
        {
            int word;
            do
                word = Rng.randomInt(0, GameState.words.length - 1);
            while(shown[word] > 0 || word == GameState.missingWord);
            shown[word] = 1;
            GameState.shownWords[j] = GameState.words[word];
        }

        GameState.shownWords[GameState.shownWords.length - 1] = GameState.words[GameState.missingWord];
        GameState.correctChoice = Rng.randomInt(0, GameState.choices.length - 1);
        // From here on, missingWord holds the text id instead of an index into words.
        GameState.missingWord = GameState.words[GameState.missingWord];
        for(int k = 0; k < GameState.choices.length; k++)
            if(k != GameState.correctChoice)
            {
                int dest[] = GameState.choices;
                // The wrong choices come from the missing word's group of ten, taken from its
                // distance to wordTextBase[0]. Example: a distance of 23 gives entries 20 to 29.
                int offset = GameState.missingWord - GameState.wordTextBase[0];
                int groupStart = offset / 10 * 10;
                int groupEnd = groupStart + 10;
                int entry;
                do
                {
                    entry = 0;
                    for(int i = groupStart; i < groupEnd; i++)
                        entry += GameState.usedPool[i];

                    // When all ten entries of that group are used, the draw falls back to the
                    // whole pool so the loop can still end.
                    if(entry == 10)
                        entry = Rng.randomInt(0, GameState.poolSize - 1);
                    else
                        entry = Rng.randomInt(groupStart, groupEnd - 1);
                } while(GameState.usedPool[entry] > 0);
                GameState.usedPool[entry] = 1;
                dest[k] = GameState.wordTextBase[entry / 10] + entry % 10;
            } else
            {
                GameState.choices[k] = GameState.missingWord;
            }

        // An answerState of -1 keeps the selection cursor animating in drawChoices until an answer
        // sets it to 0 or more.
        GameState.answerState = -1;
    }

    /**
     * Draws the word-memory screen. Phase 0 shows all the words with a countdown bar and fades.
     * Phase 1 shows the list with its last word blank and the choices below, with markers for the
     * selection and the result.
     */
    public static void drawChoices()
    {
        GameLogic.showStageMessage();
        GameScreens.drawTimeLeft(-1, -1);
        GameScreens.drawHeader();
        if(GameState.contentVisible)
        {
            // More than 5 words go into two columns. Example: 7 words need 4 rows, so row frame 3
            // is drawn at x 65 and at x 175.
            int columns = 1;
            if(GameState.wordCount > 5)
                columns = 2;
            GameState.sprites[35].alpha = 143;
            int y = 0;
            if(columns == 1)
            {
                GameState.sprites[35].drawFrame(GameState.graphics, GameState.wordCount - 1, 120, 170, 0);
                y = Tables.rowStartY[GameState.wordCount - 1];
            } else
            {
                GameState.sprites[35].drawFrame(GameState.graphics, (GameState.wordCount / 2 + GameState.wordCount % 2) - 1, 65, 170, 0);
                GameState.sprites[35].drawFrame(GameState.graphics, (GameState.wordCount / 2 + GameState.wordCount % 2) - 1, 175, 170, 0);
                y = Tables.rowStartY[(GameState.wordCount / 2 + GameState.wordCount % 2) - 1];
            }
            switch(GameState.phase)
            {
            default:
                break;

            case 0:
                GameScreens.drawCaption(GameState.getText(1428), 46, false);
                // memorizeTime counts down against the stage total. total minus memorizeTime is
                // the time already shown.
                drawProgressBar(GameState.memorizeTime, GameState.puzzleStages[GameState.level][1], 120, 81);
                // sprites[0] fades in over the first 500 ms and out over the last 500, with alpha
                // set to the milliseconds halved. Example: 200 ms in gives alpha 100.
                if((long)GameState.puzzleStages[GameState.level][1] - GameState.memorizeTime < 500L)
                    GameState.sprites[0].setAlpha((int)(((long)GameState.puzzleStages[GameState.level][1] - GameState.memorizeTime) / 2L));
                else
                if(GameState.memorizeTime < 500L)
                    GameState.sprites[0].setAlpha((int)(GameState.memorizeTime / 2L));
                else
                    GameState.sprites[0].setAlpha(255);
                if(columns == 1)
                {
                    for(int i = 0; i < GameState.words.length; i++)
                    {
                        GameState.drawText(GameState.getText(GameState.words[i]), 120, y, 4112, 0);
                        y += 27;
                    }

                } else
                {
                    // In two columns, even words go at x 65 and odd words at x 175. y moves down
                    // only after an odd word, so each pair shares a row.
                    for(int i = 0; i < GameState.words.length; i++)
                        if(i % 2 == 0)
                        {
                            GameState.drawText(GameState.getText(GameState.words[i]), 65, y, 4112, 0);
                        } else
                        {
                            GameState.drawText(GameState.getText(GameState.words[i]), 175, y, 4112, 0);
                            y += 27;
                        }

                }
                // The alpha goes back to full so other users of sprites[0] are not faded.
                GameState.sprites[0].setAlpha(255);
                break;

            case 1:
                GameScreens.drawCaption(GameState.getText(531), 46, false);
                if(GameState.elapsed < 500L)
                    GameState.sprites[0].setAlpha((int)(GameState.elapsed / 2L));
                else
                    GameState.sprites[0].setAlpha(255);
                if(columns == 1)
                {
                    for(int i = 0; i < GameState.shownWords.length; i++)
                    {
                        if(i == GameState.shownWords.length - 1)
                        {
                            // The last line stays blank until an answer is made. It then shows the
                            // real word when the result is known, or the selected choice
                            // otherwise.
                            if(GameState.answerState >= 0)
                                if(GameState.result == 1)
                                    GameState.drawText(GameState.getText(GameState.shownWords[i]), 120, y, 4112, 0);
                                else
                                if(GameState.result == -1)
                                    GameState.drawText(GameState.getText(GameState.shownWords[i]), 120, y, 4112, 0);
                                else
                                    GameState.drawText(GameState.getText(GameState.choices[GameState.choiceSelection]), 120, y, 4112, 0);
                        } else
                        {
                            GameState.drawText(GameState.getText(GameState.shownWords[i]), 120, y, 4112, 0);
                        }
                        y += 27;
                    }

                } else
                {
                    for(int i = 0; i < GameState.shownWords.length; i++)
                        if(i == GameState.shownWords.length - 1)
                        {
                            if(GameState.answerState >= 0)
                                if(i % 2 == 0)
                                {
                                    if(GameState.result == 1)
                                    {
                                        GameState.drawText(GameState.getText(GameState.shownWords[i]), 65, y, 4112, 0);
                                    } else
                                    if(GameState.result == -1)
                                    {
                                        GameState.drawText(GameState.getText(GameState.shownWords[i]), 65, y, 4112, 0);
                                    } else
                                    {
                                        GameState.drawText(GameState.getText(GameState.choices[GameState.choiceSelection]), 65, y, 4112, 0);
                                    }
                                } else
                                {
                                    if(GameState.result == 1)
                                    {
                                        GameState.drawText(GameState.getText(GameState.shownWords[i]), 175, y, 4112, 0);
                                    } else
                                    if(GameState.result == -1)
                                    {
                                        GameState.drawText(GameState.getText(GameState.shownWords[i]), 175, y, 4112, 0);
                                    } else
                                    {
                                        GameState.drawText(GameState.getText(GameState.choices[GameState.choiceSelection]), 175, y, 4112, 0);
                                    }
                                    y += 27;
                                }
                        } else
                        if(i % 2 == 0)
                        {
                            GameState.drawText(GameState.getText(GameState.shownWords[i]), 65, y, 4112, 0);
                        } else
                        {
                            GameState.drawText(GameState.getText(GameState.shownWords[i]), 175, y, 4112, 0);
                            y += 27;
                        }

                }
                GameState.sprites[0].setAlpha(255);
                // The position table depends on the choice count: row 1 for 3, row 2 for 4, and
                // row 0 for any other count. Each choice uses an x,y pair.
                int positions[] = Tables.choicePositions[0];
                if(GameState.choiceCount == 3)
                    positions = Tables.choicePositions[1];
                else
                if(GameState.choiceCount == 4)
                    positions = Tables.choicePositions[2];
                for(int i = 0; i < GameState.choices.length; i++)
                {
                    GameState.drawText(GameState.getText(GameState.choices[i]), positions[i << 1], positions[(i << 1) + 1], 4112, 0);
                    // Marker frame 13 marks a right pick. A wrong pick gets frame 12, with frame
                    // 13 on the correct choice. Before an answer, frame 11 animates with
                    // frameTime, and after an answer it is held still at time 0.
                    if(GameState.choiceSelection == i)
                        if(GameState.result == 1)
                            drawSprite(47, 13, 0L, positions[i << 1], positions[(i << 1) + 1] + 7);
                        else
                        if(GameState.result == -1)
                        {
                            drawSprite(47, 12, 0L, positions[i << 1], positions[(i << 1) + 1] + 7);
                            drawSprite(47, 13, 0L, positions[GameState.correctChoice << 1], positions[(GameState.correctChoice << 1) + 1] + 7);
                        } else
                        {
                            if(GameState.answerState < 0)
                                drawSprite(47, 11, GameState.frameTime, positions[i << 1], positions[(i << 1) + 1] + 7);
                            else
                                drawSprite(47, 11, 0L, positions[i << 1], positions[(i << 1) + 1] + 7);
                        }
                }

                break;
            }
        }
    }

    public static void drawProgressBar(long time, long total, int x, int y)
    {
        // The bar fill is 160 pixels at full time and is clipped from x = 40. total must not be 0.
        // Example: 1500 of 3000 gives 80 pixels.
        int fill = (int)(time * 160L / total);
        // The bar colour is worked out before setting the palette, so the background and the fill
        // share it.
        GameState.computeBarColor();
        GameState.sprites[8].setPalette(GameState.barColor);
        GameState.sprites[8].drawFrame(GameState.graphics, 0, 120, y, 0);
        GameState.graphics.setClip(40, 0, fill, 320);
        GameState.sprites[8].drawFrame(GameState.graphics, 1, 120, y, 0);
        // The clip goes back to the full 240 by 320 screen so later drawing is not cut off.
        GameState.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Builds the tile grid from row levelWeight of levelData[14]. Columns are cols, rows,
     * choiceCount, a one-based tile set, colorCount and repeatEvery. Each symbol packs a colour
     * above bit 16 and a tile variant below it. Every option is placed in at least one cell, and
     * the remaining cells get random options.
     */
    public static void loadBoard(int levelWeight)
    {
        GameState.gridCols = ((int[][])GameState.levelData[14])[levelWeight][0];
        GameState.gridRows = ((int[][])GameState.levelData[14])[levelWeight][1];
        GameState.choiceCount = ((int[][])GameState.levelData[14])[levelWeight][2];
        GameState.tileSet = ((int[][])GameState.levelData[14])[levelWeight][3] - 1;
        GameState.tileVariants = GameState.tileSetSizes[GameState.tileSet];
        GameState.colorCount = ((int[][])GameState.levelData[14])[levelWeight][4];
        GameState.repeatEvery = ((int[][])GameState.levelData[14])[levelWeight][5];
        boolean variantUsed[] = new boolean[GameState.tileVariants];
        GameState.symbols = new int[GameState.choiceCount];
        // Options draw different variants and take consecutive colours from a random base colour.
        int baseColor = Rng.randomInt(0, 100) % GameState.colorCount;
        // With repeatEvery set, an option from that index on copies the variant of option j %
        // repeatEvery and shifts its colour by j / repeatEvery. Example: repeatEvery 2 and 3
        // colours make option 3 reuse option 1's variant one colour further on.
        for(int j = 0; j < GameState.choiceCount; j++)
            if(GameState.repeatEvery != 0 && j >= GameState.repeatEvery)
            {
                int source = GameState.symbols[j % GameState.repeatEvery];
                int variantIndex = source & 0xffff;
                int sourceColor = source >> 16 & 0xffff;
                int color = (sourceColor + j / GameState.repeatEvery) % GameState.colorCount;
                GameState.symbols[j] = (color << 16) + variantIndex;
            } else
            {
                // Variants are probed forward until unused, so the options drawn here must not
                // outnumber tileVariants.
                GameState.symbols[j] = Rng.randomInt(0, GameState.tileVariants - 1);
                for(; variantUsed[GameState.symbols[j]]; GameState.symbols[j] = (GameState.symbols[j] + 1) % GameState.tileVariants) { }
                variantUsed[GameState.symbols[j]] = true;
                int color = (baseColor + j) % GameState.colorCount;
                GameState.symbols[j] += color << 16;
            }

        GameState.grid = new int[GameState.gridCols][GameState.gridRows];
        // Cells hold option + 1 so that 0 can mean empty. Each option takes one random empty cell,
        // found by probing forward with a bounded number of tries.
        for(int option = 0; option < GameState.choiceCount; option++)
        {
            int cell = Rng.randomInt(0, (GameState.gridCols * GameState.gridRows) - 1);
            int col = cell % GameState.gridCols;
            int row = cell / GameState.gridCols;
            int tries;
            for(tries = GameState.gridCols * GameState.gridRows; GameState.grid[col][row] != 0 && tries >= 0; tries--)
            {
                cell = (cell + 1) % (GameState.gridCols * GameState.gridRows);
                col = cell % GameState.gridCols;
                row = cell / GameState.gridCols;
            }

            GameState.grid[col][row] = option + 1;
        }

        // Empty cells get a random option, and placed cells drop back to a zero-based option. In
        // the end every cell holds an option index.
        for(int col = 0; col < GameState.gridCols; col++)
        {
            for(int row = 0; row < GameState.gridRows; row++)
                if(GameState.grid[col][row] == 0)
                    GameState.grid[col][row] = Rng.randomInt(0, GameState.choiceCount - 1);
                else
                    GameState.grid[col][row]--;

        }

        GameState.selectedIndex = GameScreens.initialSlot(GameState.choiceCount);
        GameState.panelOffset = 350;
        GameState.phase = 0;
        // stackTop starts at the first cell, and updateCursor reads from there.
        GameState.stackTop = 0;
    }

    /**
     * Reads the option in cell stackTop, counting row by row. Example: 4 columns and stackTop 6
     * give row 1, column 2.
     */
    public static void updateCursor()
    {
        int row = GameState.stackTop / GameState.gridCols;
        int col = GameState.stackTop % GameState.gridCols;
        GameState.correctIndex = GameState.grid[col][row];
    }

    /**
     * Draws the grid with 26-pixel cells, centred on x 120 and on y. In reveal mode, cells are
     * drawn row by row: those before revealCount show their tile and the rest show a checker
     * colour.
     */
    public static void drawBoard(int x, int y, boolean reveal, int revealCount)
    {
        int width = GameState.gridCols * 26;
        int height = GameState.gridRows * 26;
        int left = 120 - (width >> 1);
        int top = y - (height >> 1);
        // Two boxes are drawn, one offset by a pixel from the other, to frame the grid before the
        // cells are drawn on top.
        GameState.fillBox(GameState.graphics, left, top, width + 2, height + 2, 28976);
        GameState.fillBox(GameState.graphics, left - 1, top - 1, width + 2, height + 2, 2272312);
        int drawn = 0;
        for(int row = 0; row < GameState.gridRows; row++)
        {
            for(int col = 0; col < GameState.gridCols; col++)
            {
                // Tile sets sit one after another in sprite 18, so the frame adds the sizes of all
                // earlier sets. Example: set 2 with sizes 10 and 8 turns variant 3 into frame 21.
                int frame = GameState.symbols[GameState.grid[col][row]] & 0xffff;
                for(int set = 0; set < GameState.tileSet; set++)
                    frame += GameState.tileSetSizes[set];

                int color = GameState.symbols[GameState.grid[col][row]] >> 16 & 0xffff;
                int cellX = left + col * 26;
                int cellY = top + row * 26;
                GameState.sprites[18].setPalette(color);
                if(!reveal)
                {
                    GameState.drawSprite(18, frame, cellX, cellY);
                    continue;
                }
                // The two checker colours alternate by column, and odd rows flip them, which gives
                // a checkerboard.
                int checker = col % 2 == 1 ? 16775321 : 16299601;
                if(row % 2 == 1)
                    checker = col % 2 == 0 ? 16775321 : 16299601;
                // In reveal mode, the first revealCount cells show their tile and the rest show a
                // checkerboard. Frame 146 marks cell revealCount itself.
                if(drawn < revealCount)
                    GameState.drawSprite(18, frame, cellX, cellY);
                else
                    GameState.fillBox(GameState.graphics, cellX, cellY, 26, 26, checker);
                drawn++;
                if(drawn != revealCount + 1)
                    continue;
                GameState.drawSprite(18, 146, cellX, cellY);
            }

        }

    }

    /**
     * Loads the packed shape table from levelData[15]. It reads a 2-byte shape count and then one
     * 2-byte offset per shape, in order. A stage is picked over the count, and the first round is
     * started.
     */
    public static void loadTable()
    {
        GameState.shapeData = (byte[])GameState.levelData[15];
        Rng.setData(GameState.shapeData);
        GameState.shapeOffsets = new int[GameState.shapeCount = Rng.readShort()];
        for(int i = 0; i < GameState.shapeOffsets.length; i++)
            GameState.shapeOffsets[i] = Rng.readShort();

        // -1 matches no shape, so the first round can pick any shape.
        GameState.lastShapeIndex = -1;
        GameState.pickStage(GameState.shapeCount);
        startRound(GameState.level);
    }

    /**
     * Cuts shape index out of the packed shape table. The table starts with a 2-byte count and then
     * one 2-byte entry per shape, so the data begins at byte 2 + 2 * count. Each entry in offsets is
     * the cumulative end offset of its shape within that data. Example: with 3 shapes and offsets
     * {10, 25, 40}, shape 1 starts at byte 2 + 6 + 10 = 18 and is 15 bytes long.
     */
    public static byte[] extractChunk(int offsets[], byte data[], int index)
    {
        int start = 2 + (offsets.length << 1);
        int length = offsets[index];
        // Shape 0 starts right after the header and is offsets[0] bytes long.
        if(index > 0)
        {
            start = 2 + (offsets.length << 1) + offsets[index - 1];
            length = offsets[index] - offsets[index - 1];
        }
        byte chunk[] = new byte[length];
        System.arraycopy(data, start, chunk, 0, length);
        return chunk;
    }

    /**
     * Picks a shape for the level weight and decodes it into vertices and triangles. The weight
     * chooses a band of 11 levels, and each band draws between two neighbouring entries of
     * shapeLevelBounds. The triangle count becomes the number the player must enter.
     */
    public static void startRound(int levelWeight)
    {
        int low = 0;
        int high = 0;
        // Weights up to 11 draw from 0 to shapeLevelBounds[0]. Each later band of 11 moves one
        // step along the bounds. Example: weight 30 draws from shapeLevelBounds[1] to
        // shapeLevelBounds[2].
        high = GameState.shapeLevelBounds[0];
        if(levelWeight > 11)
        {
            low = GameState.shapeLevelBounds[0];
            high = GameState.shapeLevelBounds[1];
        }
        if(levelWeight > 22)
        {
            low = GameState.shapeLevelBounds[1];
            high = GameState.shapeLevelBounds[2];
        }
        if(levelWeight > 33)
        {
            low = GameState.shapeLevelBounds[2];
            high = GameState.shapeLevelBounds[3];
        }
        if(levelWeight > 44)
        {
            low = GameState.shapeLevelBounds[3];
            high = GameState.shapeLevelBounds[4];
        }
        if(levelWeight > 55)
        {
            low = GameState.shapeLevelBounds[4];
            high = GameState.shapeLevelBounds[5];
        }
        if(levelWeight > 66)
        {
            low = GameState.shapeLevelBounds[5];
            high = GameState.shapeLevelBounds[6];
        }
        if(levelWeight > 77)
        {
            low = GameState.shapeLevelBounds[6];
            high = GameState.shapeLevelBounds[7];
        }
        if(levelWeight > 88)
        {
            low = GameState.shapeLevelBounds[7];
            high = GameState.shapeLevelBounds[8];
        }
        int shape;
        // Avoids repeating the previous shape. The range must therefore contain more than one
        // shape unless lastShapeIndex is -1.
        do
            shape = Rng.randomInt(low, high);
        while(GameState.lastShapeIndex == shape);
        // The fixed shape replaces the random pick after the repeat check, and lastShapeIndex
        // records whichever shape is used.
        if(GameState.fixedShape)
            shape = GameState.chosenShape();
        GameState.lastShapeIndex = shape;
        GameState.shapeBytes = extractChunk(GameState.shapeOffsets, GameState.shapeData, shape);
        int pos = 0;
        // The layout is one byte of vertex count, a signed big-endian 16-bit value for each
        // coordinate, one byte of triangle count, and three vertex-index bytes per triangle.
        GameState.vertexCount = GameState.shapeBytes[pos++] & 0xff;
        GameState.vertices = new int[GameState.vertexCount << 1];
        for(int i = 0; i < GameState.vertices.length; i++)
        {
            // The high byte keeps its sign when shifted, so coordinates can be negative, and each
            // one is scaled by two thirds. Example: 0x00 0x3C (60) becomes 40, and 0xFF 0xC4 (-60)
            // becomes -40.
            GameState.vertices[i] = ((GameState.shapeBytes[pos] << 8 | GameState.shapeBytes[pos + 1] & 0xff) << 1) / 3;
            GameState.vertices[i] = (10 * GameState.vertices[i]) / 10;
            pos += 2;
        }

        GameState.triangleCount = GameState.shapeBytes[pos++] & 0xff;
        GameState.triangles = new int[GameState.triangleCount][3];
        for(int i = 0; i < GameState.triangles.length; i++)
        {
            GameState.triangles[i][0] = GameState.shapeBytes[pos++] & 0xff;
            GameState.triangles[i][1] = GameState.shapeBytes[pos++] & 0xff;
            GameState.triangles[i][2] = GameState.shapeBytes[pos++] & 0xff;
        }

        GameState.targetValue = GameState.triangleCount;
        GameState.promptText = GameState.getText(533);
        GameScreens.startNumberEntry();
    }

    /**
     * Draws the triangle screen. A 140-pixel box with a three-pixel frame is drawn at (50, 27),
     * and every triangle edge is drawn from the box centre (120, 97). After a wrong answer a
     * banner shows the right count, and then the number entry is drawn.
     */
    public static void drawGraph()
    {
        GameLogic.showStageMessage();
        GameScreens.drawTimeLeft(-1, -1);
        GameScreens.drawHeader();
        if(GameState.contentVisible)
        {
            GameState.fillBox(GameState.graphics, 50, 27, 140, 140, 25599);
            GameState.graphics.setColor(18822);
            GameState.graphics.drawRect(50, 27, 140, 140);
            GameState.graphics.drawRect(49, 26, 142, 142);
            GameState.graphics.drawRect(48, 25, 144, 144);
            for(int i = 0; i < GameState.triangles.length; i++)
            {
                GameState.graphics.setColor(0xffffff);
                for(int k = 0; k < 3; k++)
                {
                    int x1 = 0;
                    x1 = 120 + GameState.vertices[GameState.triangles[i][k] << 1];
                    int y1 = 0;
                    y1 = 97 + GameState.vertices[(GameState.triangles[i][k] << 1) + 1];
                    int x2 = 0;
                    x2 = 120 + GameState.vertices[GameState.triangles[i][(k + 1) % 3] << 1];
                    int y2 = 0;
                    y2 = 97 + GameState.vertices[(GameState.triangles[i][(k + 1) % 3] << 1) + 1];
                    // Each end point is pulled inside the box on its own before the line is drawn,
                    // so no edge leaves the box.
                    if(50 > x1)
                        x1 = 50;
                    if(190 < x1)
                        x1 = 190;
                    if(27 > y1)
                        y1 = 27;
                    if(167 < y1)
                        y1 = 167;
                    if(50 > x2)
                        x2 = 50;
                    if(190 < x2)
                        x2 = 190;
                    if(27 > y2)
                        y2 = 27;
                    if(167 < y2)
                        y2 = 167;
                    GameState.graphics.drawLine(x1, y1, x2, y2);
                }

            }

            if(GameState.result == -1)
            {
                GameState.graphics.setColor(18822);
                GameState.graphics.fillRect(0, 52, 240, 30);
                GameState.drawText((new StringBuffer()).append(GameState.getText(524)).append(GameState.triangleCount).toString(), 120, 60, 4112, 0);
            }
            GameState.entryDrawn = false;
            // The typed value and the prompt are both placed at y 267, under the box.
            GameState.inputY = 0x10b;
            GameState.promptY = 0x10b;
            GameScreens.drawCodeEntry();
        }
    }

    /**
     * Deals the card round from cardStages[level]. Columns 0 to 3 are the left ranks, 4 to 7 the
     * right ranks, and column 8 the choice count. A card is suit * 13 + rank - 1, from 0 to 51.
     * With some chance the hands are nudged, and then one right card is hidden as the question.
     * The choices hold it together with wrong cards of other ranks.
     */
    public static void dealCards()
    {
        GameState.choices = new int[GameState.choiceCount = GameState.cardStages[GameState.level][8]];
        GameState.choiceSelection = GameScreens.initialSlot(GameState.choiceCount);
        GameState.poolSize = 52;
        GameState.usedPool = new int[52];
        GameState.leftCards = new int[4];
        GameState.rightCards = new int[4];
        System.arraycopy(GameState.cardStages[GameState.level], 0, GameState.leftCards, 0, 4);
        System.arraycopy(GameState.cardStages[GameState.level], 4, GameState.rightCards, 0, 4);
        int leftCount = 0;
        int rightCount = 0;
        // Rank 0 leaves a place empty as -1, and the counts cover only the places that are filled.
        for(int j = 0; j < 4; j++)
        {
            GameState.leftCards[j] = pickCard(GameState.leftCards[j]);
            GameState.rightCards[j] = pickCard(GameState.rightCards[j]);
            if(GameState.rightCards[j] >= 0)
                rightCount++;
            if(GameState.leftCards[j] >= 0)
                leftCount++;
        }

        // The nudge is tried only when the draw from 0 to 100 is 20 or more.
        if(Rng.randomInt(0, 100) >= 20)
        {
            int net = 0;
            int balance = 0;
            int left[] = new int[4];
            int right[] = new int[4];
            System.arraycopy(GameState.leftCards, 0, left, 0, 4);
            System.arraycopy(GameState.rightCards, 0, right, 0, 4);
            // Left cards of rank index 1 to 7 move one rank up or down, so they stay inside their
            // suit. net adds up all these moves.
            for(int i = 0; i < 4; i++)
                if(left[i] % 13 < 8 && left[i] % 13 >= 1 && left[i] >= 0)
                {
                    int nudge;
                    for(; (nudge = Rng.randomInt(-1, 1)) == 0;) { }
                    left[i] += nudge;
                    net += nudge;
                }

            balance = 0 - net;
            int tried[] = new int[4];
            int chosen;
            // Right cards are tried at random until one can take net and stay at rank index 0 to
            // 9. After all four are tried, chosen is -1.
            do
            {
                if(tried[0] + tried[1] + tried[2] + tried[3] == 4)
                {
                    chosen = -1;
                    break;
                }
                chosen = Rng.randomInt(0, 3);
                tried[chosen] = 1;
            } while(right[chosen] < 0 || right[chosen] % 13 + net < 0 || right[chosen] % 13 + net > 9);
            if(chosen >= 0)
            {
                right[chosen] += net;
                balance += net;
            }
            // The nudged hands replace the dealt ones only when cardsConflict rejects nothing and
            // the net was taken up by a right card, or was zero.
            if(!GameState.cardsConflict(left, right) && balance == 0)
            {
                System.arraycopy(left, 0, GameState.leftCards, 0, 4);
                System.arraycopy(right, 0, GameState.rightCards, 0, 4);
            }
        }
        // usedPool is rebuilt from the final hands, because the nudge may have changed cards since
        // pickCard marked them.
        GameState.usedPool = new int[GameState.poolSize];
        for(int i = 0; i < 4; i++)
        {
            if(GameState.leftCards[i] >= 0)
                GameState.usedPool[GameState.leftCards[i]] = 1;
            if(GameState.rightCards[i] >= 0)
                GameState.usedPool[GameState.rightCards[i]] = 1;
        }

        // The layout row follows the larger hand. Example: 3 left and 4 right cards use row 3.
        GameState.layoutIndex = leftCount - 1;
        if(rightCount > leftCount)
            GameState.layoutIndex = rightCount - 1;
        // The hidden card is taken only from the first rightCount right-hand places, which assumes the
        // filled places come first. Value 104 marks it as hidden when drawn.
        GameState.hiddenCard = Rng.randomInt(0, rightCount - 1);
        int answer = GameState.rightCards[GameState.hiddenCard];
        GameState.rightCards[GameState.hiddenCard] = 104;
        GameState.correctChoice = Rng.randomInt(0, GameState.choices.length - 1);
        for(int i = 0; i < 4; i++)
        {
            // Every suit of the hidden card's rank is blocked, so no wrong choice has the correct
            // rank. The loop body does not use i, so four passes do the same as one.
            GameState.usedPool[answer % 13] = 1;
            GameState.usedPool[(answer % 13) + 13] = 1;
            GameState.usedPool[(answer % 13) + 26] = 1;
            GameState.usedPool[(answer % 13) + 39] = 1;
        }

        // Wrong choices skip used cards and cards above rank index 9.
        for(int i = 0; i < GameState.choices.length; i++)
            if(i != GameState.correctChoice)
            {
                int dest[] = GameState.choices;
                int card;
                do
                    card = Rng.randomInt(0, GameState.poolSize - 1);
                while(GameState.usedPool[card] > 0 || card % 13 > 9);
                GameState.usedPool[card] = 1;
                dest[i] = card;
            } else
            {
                GameState.choices[i] = answer;
            }

        GameState.elapsed = 0L;
        GameState.cardAnswerState = -1;
    }

    /**
     * Picks a free suit for rank value {@code rank}, from 1 to 13. Four cards of one rank at most are
     * possible, or the loop never ends.
     */
    private static int pickCard(int rank)
    {
        // Rank 0 means an empty place, which gives -1 without touching usedPool.
        if(rank == 0)
            return -1;
        int card;
        do
            card = Rng.randomInt(0, 3) * 13 + rank - 1;
        while(GameState.usedPool[card] == 1);
        GameState.usedPool[card] = 1;
        return card;
    }

    /**
     * Draws the card round. The felt is drawn under the header, split by a line at x 120, with
     * both hands placed from the cardSlots row and the choices below with selection and result
     * markers.
     */
    public static void drawCardLayout()
    {
        GameLogic.showStageMessage();
        GameScreens.drawTimeLeft(-1, -1);
        GameScreens.drawHeader();
        if(GameState.contentVisible)
        {
            GameScreens.drawCaption(GameState.getText(534), 220, false);
            // The table: the area between the header row and the caption at y 220.
            GameState.graphics.setClip(0, 30, 240, 190);
            Painter.fillBackground(GameState.graphics, 11468860);
            GameState.resetClip();
            Painter.drawLine(GameState.graphics, 120, 0, 120, 220);
            for(int i = 0; i < GameState.leftCards.length; i++)
            {
                if(GameState.leftCards[i] >= 0)
                    GameState.sprites[58].drawFrame(GameState.graphics, 0 + GameState.leftCards[i], Tables.cardSlots[GameState.layoutIndex][i << 1], Tables.cardSlots[GameState.layoutIndex][(i << 1) + 1], 0);
                // Right cards use the second half of the same cardSlots row as the left cards.
                if(GameState.rightCards[i] >= 0)
                    GameState.sprites[58].drawFrame(GameState.graphics, 0 + GameState.rightCards[i], Tables.cardSlots[GameState.layoutIndex][(Tables.cardSlots[GameState.layoutIndex].length / 2) + (i << 1)], Tables.cardSlots[GameState.layoutIndex][(Tables.cardSlots[GameState.layoutIndex].length / 2) + (i << 1) + 1], 0);
            }

            int positions[] = Tables.cardChoicePositions[0];
            if(GameState.choiceCount == 3)
                positions = Tables.cardChoicePositions[1];
            else
            if(GameState.choiceCount == 4)
                positions = Tables.cardChoicePositions[2];
            for(int j = 0; j < GameState.choices.length; j++)
            {
                // Choice cards use frames 52 and up, a set of card faces kept apart from the table
                // cards.
                GameState.sprites[58].drawFrame(GameState.graphics, 52 + GameState.choices[j], positions[j << 1], positions[(j << 1) + 1], 0);
                // Frame 21 marks a right pick. A wrong pick gets 22, with 21 on the correct
                // choice. Before an answer, frame 20 animates with frameTime, and after an answer
                // it is held still.
                if(GameState.choiceSelection == j)
                    if(GameState.result == 1)
                        drawSprite(47, 21, 0L, positions[j << 1], positions[(j << 1) + 1]);
                    else
                    if(GameState.result == -1)
                    {
                        drawSprite(47, 22, 0L, positions[j << 1], positions[(j << 1) + 1]);
                        drawSprite(47, 21, 0L, positions[GameState.correctChoice << 1], positions[(GameState.correctChoice << 1) + 1]);
                    } else
                    {
                        if(GameState.cardAnswerState < 0)
                            drawSprite(47, 20, GameState.frameTime, positions[j << 1], positions[(j << 1) + 1]);
                        else
                            drawSprite(47, 20, 0L, positions[j << 1], positions[(j << 1) + 1]);
                    }
            }

        }
    }

    /**
     * Sets up the maze game. A deck is made for chasers and a stage is picked over the rows of
     * levelData[18]. Mazes are rebuilt until one is not too straight, and then the maze is laid
     * out.
     */
    public static void startGame()
    {
        GameState.mainDeck = new Deck(12, 16, 0);
        GameState.pickStage(((int[][])GameState.levelData[18]).length);
        buildMaze(GameState.level);
        for(; GameState.mazeTooStraight; buildMaze(GameState.level)) { }
        GameState.layoutMaze();
    }

    /**
     * Builds a maze from row weight of levelData[18]. It carves passages, sets exits, finds
     * routes, places switches and chasers, and sets the move budget. Columns are width, height,
     * chaser count, exit count, extra paths, path switches, random switches and speed.
     * mazeTooStraight stays true unless some exit's route turns.
     */
    private static void buildMaze(int weight)
    {
        GameState.mazeFirstMove = true;
        GameState.mazeHeight = ((int[][])GameState.levelData[18])[weight][1];
        GameState.mazeWidth = ((int[][])GameState.levelData[18])[weight][0];
        GameState.exitCount = ((int[][])GameState.levelData[18])[weight][4];
        GameState.extraPaths = ((int[][])GameState.levelData[18])[weight][5];
        GameState.pathSwitches = ((int[][])GameState.levelData[18])[weight][6];
        GameState.randomSwitches = ((int[][])GameState.levelData[18])[weight][7];
        GameState.mazeSpeed = ((int[][])GameState.levelData[18])[weight][8] + 3;
        GameState.switchCount = GameState.randomSwitches + GameState.pathSwitches;
        GameState.switches = new int[GameState.switchCount << 1];
        GameState.pathCount = GameState.extraPaths + 1;
        GameState.pathData = new int[GameState.pathCount][6];
        GameState.exitX = new int[GameState.exitCount];
        GameState.exitY = new int[GameState.exitCount];
        // Chasers are off in gameMode 0, and in gameMode 1 with subMode 0.
        if(GameState.gameMode == 0 || GameState.gameMode == 1 && GameState.subMode == 0)
            GameState.chaserCount = 0;
        else
            GameState.chaserCount = ((int[][])GameState.levelData[18])[weight][3];
        // Cells fill a 160-pixel square by the larger side. Example: 8 by 6 gives 20-pixel cells.
        GameState.cellSize = 160 / Math.max(GameState.mazeWidth, GameState.mazeHeight);
        GameState.carved = new PipeTile[GameState.cellCount = GameState.mazeWidth * GameState.mazeHeight];
        GameState.carvedCount = 0;
        GameState.cells = new PipeTile[GameState.mazeWidth][GameState.mazeHeight];
        for(int y = 0; y < GameState.mazeHeight; y++)
        {
            for(int x = 0; x < GameState.mazeWidth; x++)
            {
                PipeTile cell = new PipeTile();
                cell.x = x;
                cell.y = y;
                cell.connected = false;
                GameState.cells[x][y] = cell;
            }

        }

        GameState.mazeTooStraight = true;
        // border is the number of border positions, 2 * (width + height). The first exit sits opposite
        // the start, half the border away. A second and third exit sit a quarter and three
        // quarters further on.
        int border = GameState.mazeWidth + GameState.mazeHeight << 1;
        int start = Rng.randomInt(0, border - 1);
        GameState.playerX = GameState.borderX(start);
        GameState.playerY = GameState.borderY(start);
        int opposite = (start + border / 2) % border;
        for(int i = 0; i < GameState.exitCount; i++)
        {
            if(i == 0)
            {
                GameState.exitX[i] = GameState.borderX(opposite);
                GameState.exitY[i] = GameState.borderY(opposite);
            }
            if(i == 1)
            {
                GameState.exitX[i] = GameState.borderX((opposite + border / 4) % border);
                GameState.exitY[i] = GameState.borderY((opposite + border / 4) % border);
            }
            if(i == 2)
            {
                GameState.exitX[i] = GameState.borderX((opposite + (border * 3) / 4) % border);
                GameState.exitY[i] = GameState.borderY((opposite + (border * 3) / 4) % border);
            }
            PipeTile exitCell = GameState.cells[GameState.exitX[i]][GameState.exitY[i]];
            // The exit cell opens its outer wall. Sides are 0 left, 1 top, 2 right and 3 bottom. A
            // corner opens only the first side that matches.
            if(GameState.exitX[i] == 0)
                exitCell.sides[0] = 0;
            else
            if(GameState.exitX[i] == GameState.mazeWidth - 1)
                exitCell.sides[2] = 0;
            else
            if(GameState.exitY[i] == 0)
                exitCell.sides[1] = 0;
            else
            if(GameState.exitY[i] == GameState.mazeHeight - 1)
                exitCell.sides[3] = 0;
        }

        PipeTile startCell = GameState.cells[GameState.playerX][GameState.playerY];
        // Carving starts from the player's cell and opens walls until every cell has been carved.
        carvePath(startCell);
        GameState.movesLeft = 0x7fffffff;
        GameState.pathCount = 0;
        int longest = 0x80000000;
        int nearestExit = 0;
        for(int i = 0; i < GameState.exitCount; i++)
        {
            int route[] = findPath(GameState.playerX, GameState.playerY, GameState.exitX[i], GameState.exitY[i]);
            // Routes of three cells or fewer never clear mazeTooStraight. Longer routes clear it
            // as soon as a move from step 2 on differs from the first move.
            if(route.length / 2 > 2)
            {
                int firstDx = route[2] - route[0];
                int firstDy = route[3] - route[1];
                for(int step = 2; step < route.length / 2 - 1; step++)
                {
                    int dx = route[step + 1 << 1] - route[step << 1];
                    int dy = route[(step + 1 << 1) + 1] - route[(step << 1) + 1];
                    if(dx != firstDx || firstDy != dy)
                    {
                        GameState.mazeTooStraight = false;
                        break;
                    }
                }

            }
            // path.length / 2 is the number of cells on the shortest path to this exit. nearestExit records
            // the exit of the shortest path so far, and longest the longest path.
            GameState.movesLeft = Math.min(GameState.movesLeft, GameState.path.length / 2);
            if(GameState.path.length / 2 <= GameState.movesLeft)
            {
                GameState.movesLeft = GameState.path.length / 2;
                nearestExit = i;
            }
            if(GameState.path.length / 2 > longest)
                longest = GameState.path.length / 2;
        }

        // markPath gets the path left by the last findPath of the loop, which is the route to the
        // last exit.
        GameState.markPath(GameState.path);
        // Each extra path runs from the player to a random cell and is marked like the main route.
        for(int i = 0; i < GameState.extraPaths; i++)
        {
            int x = Rng.randomInt(0, GameState.mazeWidth - 1);
            int y = Rng.randomInt(0, GameState.mazeHeight - 1);
            findPath(GameState.playerX, GameState.playerY, x, y);
            GameState.markPath(GameState.path);
        }

        // The solution stored is the path to exit nearestExit.
        findPath(GameState.playerX, GameState.playerY, GameState.exitX[nearestExit], GameState.exitY[nearestExit]);
        GameState.storeMazeSolution();
        GameState.switchCount = 0;
        for(int i = 0; i < GameState.pathSwitches; i++)
        {
            // Path switches sit at even spacing along the solution. Example: 20 cells and 3
            // switches use positions 5, 10 and 15. Cells on the border are skipped, so fewer
            // switches may be placed.
            int pos = GameState.path.length / 2 / (GameState.pathSwitches + 1) * (i + 1);
            int x = GameState.path[pos << 1];
            int y = GameState.path[(pos << 1) + 1];
            if(x != 0 && x != GameState.mazeWidth - 1 && y != 0 && y != GameState.mazeHeight - 1)
            {
                GameState.switches[GameState.switchCount << 1] = x;
                GameState.switches[(GameState.switchCount << 1) + 1] = y;
                GameState.cells[x][y].findOpenSide();
                GameState.switchCount++;
            }
        }

        for(int i = 0; i < GameState.randomSwitches; i++)
        {
            // A random switch goes in the interior. It is written before the check, so a cell that
            // is already connected gets overwritten by the next one.
            int x = Rng.randomInt(1, GameState.mazeWidth - 2);
            int y = Rng.randomInt(1, GameState.mazeHeight - 2);
            GameState.switches[GameState.switchCount << 1] = x;
            GameState.switches[(GameState.switchCount << 1) + 1] = y;
            if(!GameState.cells[x][y].connected)
            {
                GameState.cells[x][y].findOpenSide();
                GameState.switchCount++;
            }
        }

        // The budget adds (55 - level / 2) percent to the shortest route. Example: 20 cells at
        // level 40 give 20 + 7 = 27. Below level 33 it becomes twice the longest route instead.
        GameState.movesLeft += (GameState.movesLeft * (55 - GameState.level / 2)) / 100;
        if(GameState.level < 33)
            GameState.movesLeft = longest << 1;
        GameState.startX = GameState.playerX;
        GameState.startY = GameState.playerY;
        GameState.moveOffset = 0;
        GameState.halfCell = GameState.cellSize / 2;
        GameState.mainDeck.clear();
        int width = GameState.mazeWidth * GameState.cellSize;
        int height = GameState.mazeHeight * GameState.cellSize;
        // The maze is centred on screen, 12 pixels lower. Example: 160 by 120 pixels gives left 40
        // and top 112.
        int left = 240 - width >> 1;
        int top = 12 + (320 - height >> 1);
        // The chaser frame grows with the maze size, up to 22. Example: a larger side of 8 gives
        // frame 15.
        int frame = 12 + Math.max(GameState.mazeWidth, GameState.mazeHeight) - 5;
        if(frame > 22)
            frame = 22;
        for(int i = 0; i < GameState.chaserCount; i++)
        {
            Tile tile = GameState.mainDeck.add(12, 0, 0, 0);
            tile.setAnimation(11, frame);
            tile.setPosition(left + GameState.exitX[0] * GameState.cellSize + GameState.cellSize / 2, top + GameState.exitY[0] * GameState.cellSize + GameState.cellSize / 2);
        }

        // Timer 0 runs for 2000, and updateMaze flips the switches each time it finishes.
        GameState.startTimer(0, 2000);
        GameState.elapsed = 0L;
    }

    /**
     * Depth-first walk from pos toward target. Each cell is pushed onto pathStack, and a copy of
     * the stack is kept whenever it reaches the target with fewer entries than the stored path.
     * Visited flags stay set after the walk returns, so each cell is entered at most once per
     * findPath.
     */
    private static void fillPath(int pos[], int target[])
    {
        GameState.pathStack[GameState.pathStackSize] = pos[0];
        GameState.pathStack[GameState.pathStackSize + 1] = pos[1];
        GameState.pathStackSize += 2;
        if(pos[0] == target[0] && pos[1] == target[1])
        {
            if(GameState.path == null || GameState.pathStackSize < GameState.path.length)
            {
                GameState.path = new int[GameState.pathStackSize];
                System.arraycopy(GameState.pathStack, 0, GameState.path, 0, GameState.pathStackSize);
            }
        } else
        {
            PipeTile cell = GameState.cells[pos[0]][pos[1]];
            cell.visited = true;
            for(int i = 0; i < 4; i++)
            {
                // directions holds triples: dx, dy, and the index of the neighbour's side to
                // check. A move is taken only when that side is not 1.
                int x = GameState.directions[i * 3] + pos[0];
                int y = GameState.directions[i * 3 + 1] + pos[1];
                if(x < 0 || x >= GameState.mazeWidth || y < 0 || y >= GameState.mazeHeight)
                    continue;
                PipeTile neighbour = GameState.cells[x][y];
                if(!neighbour.visited && neighbour.sides[GameState.directions[i * 3 + 2]] != 1)
                {
                    int next[] = { x, y };
                    fillPath(next, target);
                }
            }

        }
        // pos is restored from the stack top before popping, so the caller's array holds the
        // pushed cell again.
        pos[0] = GameState.pathStack[GameState.pathStackSize - 2];
        pos[1] = GameState.pathStack[GameState.pathStackSize - 1];
        GameState.pathStackSize -= 2;
    }

    /**
     * Clears the visited flags and the old path and then walks from (fromX, fromY). The result is
     * a flat x,y array, or null when the target is never reached. pathStack holds 1024 ints, so a
     * route can go at most 512 cells deep.
     */
    private static int[] findPath(int fromX, int fromY, int toX, int toY)
    {
        GameState.pathStack = new int[1024];
        GameState.pathStackSize = 0;
        for(int y = 0; y < GameState.mazeHeight; y++)
        {
            for(int x = 0; x < GameState.mazeWidth; x++)
                GameState.cells[x][y].visited = false;

        }

        GameState.path = null;
        int from[] = {
            fromX, fromY
        };
        int to[] = {
            toX, toY
        };
        fillPath(from, to);
        return GameState.path;
    }

    /**
     * Carves passages by a random walk. Each cell is recorded in carved once, and a random
     * unvisited neighbour is chosen with the walls between the two cells opened. At a dead end the
     * walk jumps to a random carved cell. It stops once carvedCount reaches cellCount.
     */
    private static void carvePath(PipeTile cell)
    {
        if(GameState.carvedCount == GameState.cellCount)
            return;
        boolean alreadyCarved = false;
        if(GameState.carvedCount != 0)
        {
            for(int i = 0; i < GameState.carvedCount; i++)
            {
                if(GameState.carved[i] != cell)
                    continue;
                alreadyCarved = true;
                break;
            }

        }
        if(!alreadyCarved)
        {
            cell.visited = true;
            GameState.carved[GameState.carvedCount++] = cell;
        }
        // Unvisited neighbours are collected in order left, up, right, down. Only the first
        // unvisited one of these fills the array.
        int unvisited = 0;
        PipeTile neighbours[] = new PipeTile[4];
        if(cell.x - 1 >= 0)
        {
            PipeTile neighbour = GameState.cells[cell.x - 1][cell.y];
            if(!neighbour.visited)
            {
                unvisited++;
                neighbours[0] = neighbour;
            }
        }
        if(cell.y - 1 >= 0)
        {
            PipeTile neighbour = GameState.cells[cell.x][cell.y - 1];
            if(!neighbour.visited)
                neighbours[unvisited++] = neighbour;
        }
        if(cell.x + 1 < GameState.mazeWidth)
        {
            PipeTile neighbour = GameState.cells[cell.x + 1][cell.y];
            if(!neighbour.visited)
                neighbours[unvisited++] = neighbour;
        }
        if(cell.y + 1 < GameState.mazeHeight)
        {
            PipeTile neighbour = GameState.cells[cell.x][cell.y + 1];
            if(!neighbour.visited)
                neighbours[unvisited++] = neighbour;
        }
        if(unvisited == 0)
        {
            carvePath(GameState.carved[Rng.randomInt(0, GameState.carvedCount - 1)]);
            return;
        }
        int pick = Rng.randomInt(0, unvisited - 1);
        PipeTile next = neighbours[pick];
        // The two shared walls are opened as a pair: the neighbour's facing side and this cell's
        // side toward it. Example: a neighbour to the left opens its side 2 and this cell's side
        // 0.
        if(next.x < cell.x)
        {
            next.sides[2] = 0;
            cell.sides[0] = 0;
        } else
        if(next.y < cell.y)
        {
            next.sides[3] = 0;
            cell.sides[1] = 0;
        } else
        if(next.x > cell.x)
        {
            next.sides[0] = 0;
            cell.sides[2] = 0;
        } else
        if(next.y > cell.y)
        {
            next.sides[1] = 0;
            cell.sides[3] = 0;
        }
        carvePath(next);
    }

    /**
     * Runs one maze frame. It handles layout changes and pending rebuilds, the move delay and the
     * moves budget, one step of player input, switch flips on timer 0, exits, chasers, the time
     * limit and running out of moves.
     */
    public static void updateMaze()
    {
        if(GameState.layoutChanged)
            GameState.layoutMaze();
        if(GameState.needsSetup)
        {
            GameScreens.updateLevelValue();
            buildMaze(GameState.level);
            for(; GameState.mazeTooStraight; buildMaze(GameState.level)) { }
            GameState.needsSetup = false;
        }
        // A move starts a 2-frame delay, and the budget drops when the delay runs out. So each
        // step costs one move.
        if(GameState.moveDelay > 0)
        {
            GameState.moveDelay--;
            if(GameState.moveDelay <= 0)
                GameState.movesLeft--;
        }
        if(GameState.moveDelay <= 0)
        {
            GameState.prevX = GameState.playerX;
            GameState.prevY = GameState.playerY;
            boolean atExit = false;
            for(int i = 0; i < GameState.exitCount; i++)
            {
                if(GameState.playerX != GameState.exitX[i] || GameState.playerY != GameState.exitY[i])
                    continue;
                atExit = true;
                break;
            }

            // the player does not move any more once an exit is reached
            if(!atExit)
            {
                boolean moved = false;
                // One direction is taken per frame, in the order right, left, up, down. Each key
                // code is paired with a touch flag, and the flag is cleared once read.
                if(GameState.isKeyHeld(2049) || GameState.touchRight)
                {
                    GameState.touchRight = false;
                    // A step needs this cell's side toward the target to be 0 and the target
                    // cell's facing side not to be 1.
                    if(GameState.playerX < GameState.mazeWidth - 1 && GameState.cells[GameState.playerX + 1][GameState.playerY].sides[0] != 1 && GameState.cells[GameState.playerX][GameState.playerY].sides[2] == 0)
                    {
                        GameState.playerX++;
                        moved = true;
                    }
                } else
                if(GameState.isKeyHeld(516) || GameState.touchLeft)
                {
                    GameState.touchLeft = false;
                    if(GameState.playerX > 0 && GameState.cells[GameState.playerX - 1][GameState.playerY].sides[2] != 1 && GameState.cells[GameState.playerX][GameState.playerY].sides[0] == 0)
                    {
                        GameState.playerX--;
                        moved = true;
                    }
                } else
                if(GameState.isKeyHeld(130) || GameState.touchUp)
                {
                    GameState.touchUp = false;
                    if(GameState.playerY > 0 && GameState.cells[GameState.playerX][GameState.playerY - 1].sides[3] != 1 && GameState.cells[GameState.playerX][GameState.playerY].sides[1] == 0)
                    {
                        GameState.playerY--;
                        moved = true;
                    }
                } else
                if(GameState.isKeyHeld(8200) || GameState.touchDown)
                {
                    GameState.touchDown = false;
                    if(GameState.playerY < GameState.mazeHeight - 1 && GameState.cells[GameState.playerX][GameState.playerY + 1].sides[1] != 1 && GameState.cells[GameState.playerX][GameState.playerY].sides[3] == 0)
                    {
                        GameState.playerY++;
                        moved = true;
                    }
                }
                if(moved)
                {
                    GameState.moveDelay = 2;
                    GameState.mazeFirstMove = false;
                }
            }
        }
        // Each connected switch cell swaps which of its fromSide and toSide is open, and then the
        // timer restarts.
        if(GameState.isTimerDone(0))
        {
            for(int j = 0; j < GameState.switchCount; j++)
            {
                int x = GameState.switches[j << 1];
                int y = GameState.switches[(j << 1) + 1];
                PipeTile cell = GameState.cells[x][y];
                if(cell.connected)
                    if(cell.sides[cell.fromSide] == 0)
                    {
                        cell.sides[cell.fromSide] = 1;
                        cell.sides[cell.toSide] = 0;
                    } else
                    {
                        cell.sides[cell.fromSide] = 0;
                        cell.sides[cell.toSide] = 1;
                    }
            }

            GameState.startTimer(0, 2000);
        }
        // An exit counts only once the step delay has run out, so the step onto it finishes first.
        for(int i = 0; i < GameState.exitCount; i++)
            if(GameState.playerX == GameState.exitX[i] && GameState.playerY == GameState.exitY[i] && GameState.moveDelay == 0)
            {
                GameState.result = 1;
                GameState.setScreen(11);
            }

        GameScreens.accumulateTime();
        GameState.updateChasers();
        GameState.mainDeck.update();
        // Running out of moves fails the round unless it has already been won.
        if(GameState.movesLeft <= 0 && GameState.result != 1)
        {
            GameState.result = -1;
            GameState.setScreen(11);
        }
        if(GameScreens.checkTimeUp())
            GameState.setScreen(12);
    }

    /**
     * Builds the shape-matching round from row levelWeight of levelData[19]. Columns are
     * shapeKinds, the parts range, and a one-based shapeLevel. The parts of a whole shape are
     * split into two halves, and one of the three is the target. variants gets the target and two
     * changed copies of it.
     */
    public static void setupShapes(int levelWeight)
    {
        GameState.shapeKinds = ((int[][])GameState.levelData[19])[levelWeight][0];
        GameState.partsMin = ((int[][])GameState.levelData[19])[levelWeight][1];
        GameState.partsMax = ((int[][])GameState.levelData[19])[levelWeight][2];
        GameState.shapeLevel = ((int[][])GameState.levelData[19])[levelWeight][3] - 1;
        // Each part is kind * 4 + orientation, and -1 marks an empty place. There are at most 4
        // parts.
        GameState.pieces = new int[3][4];
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 4; j++)
                GameState.pieces[i][j] = -1;

        }

        int parts = Rng.randomInt(GameState.partsMin, GameState.partsMax);
        int placed = 0;
        while(placed < parts)
        {
            int kind = Rng.randomInt(0, GameState.shapeKinds - 1);
            int orientation = Rng.randomInt(0, 3);
            boolean taken;
            // Orientations are probed forward until they differ from every part placed so far, so
            // no two parts face the same way.
            do
            {
                taken = false;
                for(int i = 0; i < placed; i++)
                {
                    if(orientation != GameState.pieces[0][i] % 4)
                        continue;
                    taken = true;
                    break;
                }

                if(taken)
                    orientation = (orientation + 1) % 4;
            } while(taken);
            GameState.pieces[0][placed] = (kind << 2) + orientation;
            placed++;
        }
        // The split puts the first split parts in pieces[1] and the rest in pieces[2], each at its
        // own index. Example: 3 parts with split 1 give {p0, -1, -1, -1} and {-1, p1, p2, -1}.
        int split = Rng.randomInt(1, parts - 1);
        System.arraycopy(GameState.pieces[0], 0, GameState.pieces[1], 0, split);
        System.arraycopy(GameState.pieces[0], split, GameState.pieces[2], split, parts - split);
        GameState.targetPiece = Rng.randomInt(0, 100) % 3;
        int targetParts = 0;
        for(int i = 0; i < 4; i++)
            if(GameState.pieces[GameState.targetPiece][i] != -1)
                targetParts++;

        GameState.variants = new int[3][4];
        GameState.variantTypes = new int[3];
        boolean removedOne = false;
        boolean addedOne = false;
        boolean changedOne = false;
        boolean removedTwo = false;
        boolean rotated = false;
        boolean changedTwo = false;
        // Option 0 is always the unchanged target, and correctIndex is drawn separately below.
        // Options 1 and 2 each apply one change type: 0 rotate, 1 add a part, 2 remove a part, 3
        // change a kind, 5 remove two, 6 change two. A flag lets each type be used only once.
        for(int option = 0; option < 3; option++)
        {
            for(int i = 0; i < 4; i++)
                GameState.variants[option][i] = -1;

            if(option == 0)
            {
                System.arraycopy(GameState.pieces[GameState.targetPiece], 0, GameState.variants[0], 0, 4);
                GameState.variantTypes[option] = -1;
                continue;
            }
            int type = Rng.randomInt(0, 6);
            boolean allowed;
            // A type that does not fit the target's part count or the kinds, or was already used,
            // moves on to the next type, wrapping by 6. Type 4 is always skipped.
            do
            {
                allowed = true;
                if(type == 0 && (targetParts == 4 || rotated))
                    allowed = false;
                if(type == 2 && (targetParts <= 1 || removedOne))
                    allowed = false;
                if(type == 5 && (targetParts <= 2 || removedTwo))
                    allowed = false;
                if(type == 1 && (addedOne || targetParts >= 4))
                    allowed = false;
                if(type == 4)
                    allowed = false;
                if(type == 3 && (GameState.shapeKinds <= 1 || changedOne))
                    allowed = false;
                if(type == 6 && (targetParts < 2 || GameState.shapeKinds <= 1 || changedTwo))
                    allowed = false;
                if(!allowed)
                    type = (type + 1) % 6;
            } while(!allowed);
            GameState.variantTypes[option] = type;
            // Rotation turns every part one orientation step, wrapping from 3 back to 0.
            if(type == 0)
            {
                for(int i = 0; i < 4; i++)
                    if(GameState.variants[0][i] != -1)
                    {
                        int kind = GameState.variants[0][i] / 4;
                        int orientation = GameState.variants[0][i] % 4;
                        GameState.variants[option][i] = (kind << 2) + (orientation + 1) % 4;
                    }

                rotated = true;
            }
            if(type == 1 || type == 4)
            {
                int toAdd = type == 1 ? 1 : 2;
                System.arraycopy(GameState.pieces[GameState.targetPiece], 0, GameState.variants[option], 0, 4);
adding:
                for(int slot = 0; slot < 4; slot++)
                {
                    if(GameState.variants[option][slot] != -1)
                        continue;
                    int kind = Rng.randomInt(0, GameState.shapeKinds - 1);
                    int orientation = Rng.randomInt(0, 3);
                    // An added part needs an orientation not used by the target, so it never
                    // overlaps an existing part.
                    do
                    {
                        boolean taken = false;
                        for(int i = 0; i < 4; i++)
                        {
                            if(orientation != GameState.variants[0][i] % 4)
                                continue;
                            taken = true;
                            break;
                        }

                        if(taken)
                            orientation = (orientation + 1) % 4;
                        if(taken)
                            continue;
                        GameState.variants[option][slot] = (kind << 2) + orientation;
                        toAdd--;
                        if(toAdd == 0)
                            break adding;
                        break;
                    } while(true);
                }

                if(type == 1)
                    addedOne = true;
            }
            // Removal clears the first one or two filled places.
            if(type == 2 || type == 5)
            {
                int toRemove = type == 2 ? 1 : 2;
                System.arraycopy(GameState.pieces[GameState.targetPiece], 0, GameState.variants[option], 0, 4);
                for(int slot = 0; slot < 4; slot++)
                {
                    if(GameState.variants[option][slot] == -1)
                        continue;
                    GameState.variants[option][slot] = -1;
                    toRemove--;
                    if(toRemove == 0)
                        break;
                }

                if(type == 2)
                    removedOne = true;
                else
                    removedTwo = true;
            }
            if(type == 3 || type == 6)
            {
                System.arraycopy(GameState.pieces[GameState.targetPiece], 0, GameState.variants[option], 0, 4);
                int toChange = type == 3 ? 1 : 2;
                for(int slot = 0; slot < 4; slot++)
                {
                    if(GameState.variants[option][slot] == -1)
                        continue;
                    int kind = GameState.variants[option][slot] / 4;
                    int orientation = GameState.variants[option][slot] % 4;
                    // Kind changes go to the next kind, wrapping by shapeKinds, and keep their
                    // orientation.
                    GameState.variants[option][slot] = ((kind + 1) % GameState.shapeKinds << 2) + orientation;
                    toChange--;
                    if(toChange == 0)
                        break;
                }

                if(type == 3)
                    changedOne = true;
                else
                    changedTwo = true;
            }
        }

        GameState.choiceCount = 3;
        GameState.panelOffset = 350;
        GameState.symbols = new int[GameState.choiceCount];
        GameState.correctIndex = Rng.randomInt(0, GameState.choiceCount - 1);
        GameState.selectedIndex = GameScreens.initialSlot(GameState.choiceCount);
        GameState.phase = 0;
    }

    /**
     * Draws the frame, then either the cover frame 15 when hidden or each part's own frame. A
     * part's value is its frame number.
     */
    public static void drawShape(int x, int y, int parts[], boolean hidden)
    {
        GameState.drawSprite(12, 19, x, y);
        if(hidden)
        {
            GameState.drawSprite(12, 15, x, y);
            return;
        }
        for(int k = 0; k < parts.length; k++)
            if(parts[k] != -1)
                GameState.drawSprite(12, 0 + parts[k], x, y);

    }

    /**
     * Sets up the odd-word round. It picks a category and a word count for the level, and marks
     * random words with colour and large-font styles. Every word but one comes from the category,
     * and the odd one comes from another. Each word's width is measured to place it. It also sets
     * drift speeds and adds a touch button per word.
     */
    public static void setupOddWord()
    {
        int count = 0;
        int category = Rng.randomInt(0, GameState.categories.length - 1);
        GameState.usedWords = new int[GameState.categories[category][1]];
        int j;
        // wordCountByLevel holds pairs of a level limit and a count, and the first limit above the
        // level is used. Example: {20, 3, 50, 5} gives 5 words at level 30.
        for(j = 0; j < GameState.wordCountByLevel.length; j += 2)
            if(GameState.level < GameState.wordCountByLevel[j])
            {
                count = GameState.wordCountByLevel[j + 1];
                break;
            }

        GameState.menuWords = new String[count];
        GameState.wordLayout = new int[count][3];
        GameState.wordStyles = new int[count][2];
        GameState.oddWord = Rng.randomInt(0, count - 1);
        int used[] = new int[7];
        int largeCount = 0;
        int coloured[] = new int[count];
        // optionStages[level][0] words get different colour styles from 1 up to that value. used
        // has 7 places, so that value must be at most 6.
        if(GameState.optionStages[GameState.level][0] > 0)
        {
            while(true)
            {
                int word = Rng.randomInt(0, coloured.length - 1);
                if(coloured[word] != 1)
                {
                    coloured[word] = 1;
                    do
                        GameState.wordStyles[word][0] = Rng.randomInt(1, GameState.optionStages[GameState.level][0]);
                    while(used[GameState.wordStyles[word][0]] == 1);
                    used[GameState.wordStyles[word][0]] = 1;
                    if(used[0] + used[1] + used[2] + used[3] + used[4] + used[5] + used[6] >= GameState.optionStages[GameState.level][0])
                        break;
                }
            }
        }

        int large[] = new int[count];
        // optionStages[level][1] words get the 0x5000 style.
        if(GameState.optionStages[GameState.level][1] > 0)
        {
            while(true)
            {
                int word = Rng.randomInt(0, large.length - 1);
                if(large[word] != 1)
                {
                    large[word] = 1;
                    GameState.wordStyles[word][1] = 0x5000;
                    largeCount++;
                    if(largeCount >= GameState.optionStages[GameState.level][1])
                        break;
                }
            }
        }

        // textVisible is false while words are measured. drawText at (0, 0) is then used only to
        // leave the word's width in textWidth.
        GameState.textVisible = false;
        for(j = 0; j < GameState.menuWords.length; j++)
        {
            int pick = 0;
            if(j == GameState.oddWord)
            {
                do
                    pick = Rng.randomInt(0, GameState.categories.length - 1);
                while(pick == category);
                GameState.menuWords[j] = GameState.getText(GameState.categories[pick][0] + Rng.randomInt(0, GameState.categories[pick][1] - 1));
            } else
            {
                do
                    pick = Rng.randomInt(0, GameState.categories[category][1] - 1);
                while(GameState.usedWords[pick] == 1);
                GameState.usedWords[pick] = 1;
                GameState.menuWords[j] = GameState.getText(GameState.categories[category][0] + pick);
            }
            if(GameState.wordStyles[j][1] == 0)
                GameState.wordStyles[j][1] = 0x1000;
            // Large words of 15 characters or more fall back to the 0x1000 style.
            if(GameState.wordStyles[j][1] == 0x5000 && GameState.menuWords[j].length() >= 15)
                GameState.wordStyles[j][1] = 0x1000;
            GameState.drawText(GameState.menuWords[j], 0, 0, GameState.wordStyles[j][1], 0);
            // x is random between 20 and the right edge when optionStages[level][2] is 1, and
            // centred on 120 otherwise.
            if(GameState.optionStages[GameState.level][2] == 1)
                GameState.wordLayout[j][0] = Rng.randomInt(20, 220 - GameState.textWidth);
            else
                GameState.wordLayout[j][0] = 120 - GameState.textWidth / 2;
            // The first word sits at y 90. Up to 3 words are spaced 60 apart and up to 5 words 35
            // apart. More words stack 22 apart for 0x1000 words and 18 apart otherwise.
            if(j == 0)
                GameState.wordLayout[j][1] = 90;
            else
            if(count <= 3)
                GameState.wordLayout[j][1] = 90 + j * 60;
            else
            if(count <= 5)
                GameState.wordLayout[j][1] = 90 + j * 35;
            else
            if(GameState.wordStyles[j][1] == 0x1000)
                GameState.wordLayout[j][1] = GameState.wordLayout[j - 1][1] + 22;
            else
                GameState.wordLayout[j][1] = GameState.wordLayout[j - 1][1] + 18;
            // From level 75 every word drifts 1 or 2 pixels in a random direction. Below that,
            // with optionStages[level][3] set, half the words get a drift of 0 or ±2.
            if(GameState.optionStages[GameState.level][3] > 0 && Rng.randomInt(0, 100) < 50 || GameState.level >= 75)
                if(GameState.level < 75)
                    GameState.wordLayout[j][2] = 2 * Rng.randomInt(0, 1) * (Rng.randomInt(0, 100) >= 50 ? 1 : -1);
                else
                    GameState.wordLayout[j][2] = Rng.randomInt(1, 2) * (Rng.randomInt(0, 100) >= 50 ? 1 : -1);
        }

        GameState.textVisible = true;
        GameState.choiceSelection = GameScreens.initialSlot(count);
        GameState.elapsed = 0L;
        GameState.revealStep = 0;
        // Each word gets a full-width button 20 pixels high at its y, and the button's id is the
        // word's index.
        for(int i = 0; i < GameState.menuWords.length; i++)
            GameState.addButton(0, GameState.wordLayout[i][1], 240, 20, i, false);

    }

    /**
     * Runs one frame of the odd-word game. A pending setup, the time limit and layout changes are
     * handled first. Words are revealed over two frames each before any input is read. Then keys
     * move the selection with wrap-around, and a confirm key or touch sets result.
     */
    public static void handleOddWordInput()
    {
        if(GameState.needsSetup)
        {
            GameScreens.updateLevelValue();
            GameState.clearButtons();
            // Button 201 is added before the word buttons and is left out of word selection, which
            // uses ids below 201.
            GameState.addButton(0, 290, 45, 30, 201, false);
            setupOddWord();
            GameState.needsSetup = false;
        }
        if(GameScreens.checkTimeUp())
            GameState.setScreen(12);
        if(GameState.layoutChanged)
        {
            for(int i = 0; i < GameState.menuWords.length; i++)
                GameState.addButton(0, GameState.wordLayout[i][1], 240, 20, i, false);

        }
        GameScreens.accumulateTime();
        if(GameState.touchedButton != null && GameState.touchedButton.id < 201)
            GameState.choiceSelection = GameState.touchedButton.id;
        // words are revealed one by one before input is accepted
        if(GameState.revealStep < GameState.menuWords.length << 1)
        {
            GameState.revealStep++;
            return;
        }
        // The up and down key codes step the selection and wrap around. Example: with 5 words,
        // going up from 0 gives 4.
        if(GameState.isKeyHeld(130))
        {
            GameState.choiceSelection = (GameState.choiceSelection + GameState.menuWords.length - 1) % GameState.menuWords.length;
            return;
        }
        if(GameState.isKeyHeld(8200))
        {
            GameState.choiceSelection = (GameState.choiceSelection + 1) % GameState.menuWords.length;
            return;
        }
        if(GameState.isKeyPressed(1040) || GameState.touchedButton != null && GameState.touchedButton.id != 201)
        {
            GameState.touchedButton = null;
            GameState.touchHeld = false;
            if(GameState.choiceSelection == GameState.oddWord)
                GameState.result = 1;
            else
                GameState.result = -1;
            GameState.setScreen(11);
        }
    }

    /**
     * Draws the odd-word screen. Words appear as revealStep reaches 2 * i and drift sideways,
     * bouncing between x 20 and 220 minus the word's width. After a wrong answer the odd word is
     * shown in a banner, and a pulse value cycles every third frame.
     */
    public static void drawOddWord()
    {
        GameLogic.showStageMessage();
        GameScreens.drawTimeLeft(-1, -1);
        GameScreens.drawHeader();
        if(GameState.contentVisible)
        {
            GameScreens.drawCaption(GameState.getText(537), 45, false);
            for(int i = 0; i < GameState.menuWords.length && GameState.revealStep >= i << 1; i++)
            {
                if(i == GameState.choiceSelection)
                {
                    GameState.drawHighlight(i);
                    // Once answered, the selected word drops its colour style. While waiting it
                    // keeps the style.
                    if(GameState.result == 0)
                    {
                        GameState.drawText(GameState.menuWords[i], GameState.wordLayout[i][0], GameState.wordLayout[i][1], GameState.wordStyles[i][1] | GameState.wordStyles[i][0], 0);
                    } else
                    if(GameState.result == -1)
                    {
                        GameState.drawText(GameState.menuWords[i], GameState.wordLayout[i][0], GameState.wordLayout[i][1], GameState.wordStyles[i][1], 0);
                    } else
                    {
                        GameState.drawText(GameState.menuWords[i], GameState.wordLayout[i][0], GameState.wordLayout[i][1], GameState.wordStyles[i][1], 0);
                    }
                } else
                {
                    GameState.drawText(GameState.menuWords[i], GameState.wordLayout[i][0], GameState.wordLayout[i][1], GameState.wordStyles[i][1] | GameState.wordStyles[i][0], 0);
                }
                // Drift runs in the draw step. textWidth has just been set by the drawText call
                // above, so the bounce uses this word's own width.
                GameState.wordLayout[i][0] += GameState.wordLayout[i][2];
                if(GameState.wordLayout[i][0] < 20)
                {
                    GameState.wordLayout[i][0] = 20;
                    GameState.wordLayout[i][2] = -GameState.wordLayout[i][2];
                }
                if(GameState.wordLayout[i][0] > 220 - GameState.textWidth)
                {
                    GameState.wordLayout[i][0] = 220 - GameState.textWidth;
                    GameState.wordLayout[i][2] = -GameState.wordLayout[i][2];
                }
            }

            if(GameState.result == -1)
            {
                GameState.fillBox(GameState.graphics, 0, 197, 240, 38, 0xffffff);
                GameState.drawText((new StringBuffer()).append(GameState.getText(524)).append("^").append(GameState.menuWords[GameState.oddWord]).toString(), 120, 200, 4112, 0);
            }
            // pulse steps by 2 between 0 and 4 and turns round at each end: 0, 2, 4, 2, 0.
            if(GameState.frameTime % 3L == 0L)
            {
                GameState.pulse += GameState.pulseDir << 1;
                if(GameState.pulse == 4)
                    GameState.pulseDir = -1;
                if(GameState.pulse == 0)
                    GameState.pulseDir = 1;
            }
        }
    }

    /**
     * Sets up the anagram round. A word group is picked from wordStages[level], a number of
     * different words from it become the options, and one is the answer. The answer's letters go
     * into a new mainDeck in shuffled order.
     */
    public static void shuffleWord()
    {
        GameState.wordGroup = Rng.randomInt(GameState.wordStages[GameState.level][0], GameState.wordStages[GameState.level][1]);
        GameState.anagramOptions = new int[GameState.wordStages[GameState.level][3]];
        // Options are probed by redrawing until unused, so the option count must not exceed the
        // group's word count in wordGroups.
        int taken[] = new int[GameState.wordGroups[GameState.wordGroup][1]];
        for(int i = 0; i < GameState.anagramOptions.length; i++)
        {
            int word;
            do
                word = Rng.randomInt(0, taken.length - 1);
            while(taken[word] == 1);
            taken[word] = 1;
            GameState.anagramOptions[i] = word;
        }

        GameState.anagramAnswer = Rng.randomInt(0, GameState.anagramOptions.length - 1);
        char letters[] = new char[GameState.getText(GameState.wordGroups[GameState.wordGroup][0] + GameState.anagramOptions[GameState.anagramAnswer]).length()];
        GameState.getText(GameState.wordGroups[GameState.wordGroup][0] + GameState.anagramOptions[GameState.anagramAnswer]).getChars(0, GameState.getText(GameState.wordGroups[GameState.wordGroup][0] + GameState.anagramOptions[GameState.anagramAnswer]).length(), letters, 0);
        GameState.mainDeck = new Deck(11, letters.length, 0);
        // order is a random ordering of the letter places, built by redrawing until a place is
        // free. Letter i is given place order[i].
        int order[] = new int[letters.length];
        int placed[] = new int[letters.length];
        for(int j = 0; j < order.length; j++)
        {
            int pos;
            do
                pos = Rng.randomInt(0, letters.length - 1);
            while(placed[pos] == 1);
            order[j] = pos;
            placed[pos] = 1;
        }

        for(int i = 0; i < letters.length; i++)
            GameState.mainDeck.add(letters[i], GameState.wordStages[GameState.level][2], order[i], letters.length);

        GameState.choiceSelection = GameScreens.initialSlot(GameState.anagramOptions.length);
        GameState.elapsed = 0L;
        GameState.cardAnswerState = -1;
    }

    /**
     * Draws the anagram screen: caption, letter tiles, and the option words placed as in the
     * word-memory choices. Markers use frames 11 to 13, in the same way drawChoices uses them.
     */
    public static void drawWordGame()
    {
        GameLogic.showStageMessage();
        GameScreens.drawTimeLeft(-1, -1);
        GameScreens.drawHeader();
        if(GameState.contentVisible)
        {
            GameScreens.drawCaption(GameState.getText(538), 215, false);
            GameState.mainDeck.draw();
            int positions[] = Tables.choicePositions[0];
            if(GameState.anagramOptions.length == 3)
                positions = Tables.choicePositions[1];
            else
            if(GameState.anagramOptions.length == 4)
                positions = Tables.choicePositions[2];
            for(int i = 0; i < GameState.anagramOptions.length; i++)
            {
                GameState.drawText(GameState.getText(GameState.wordGroups[GameState.wordGroup][0] + GameState.anagramOptions[i]), positions[i << 1], positions[(i << 1) + 1], 4112, 0);
                if(GameState.choiceSelection == i)
                    if(GameState.result == 1)
                        drawSprite(47, 13, 0L, positions[i << 1], positions[(i << 1) + 1] + 7);
                    else
                    if(GameState.result == -1)
                    {
                        drawSprite(47, 12, 0L, positions[i << 1], positions[(i << 1) + 1] + 7);
                        drawSprite(47, 13, 0L, positions[GameState.anagramAnswer << 1], positions[(GameState.anagramAnswer << 1) + 1] + 7);
                    } else
                    {
                        if(GameState.cardAnswerState < 0)
                            drawSprite(47, 11, GameState.frameTime, positions[i << 1], positions[(i << 1) + 1] + 7);
                        else
                            drawSprite(47, 11, 0L, positions[i << 1], positions[(i << 1) + 1] + 7);
                    }
            }

        }
    }

    /**
     * Adds the five scores and divides by 50, rounding down. Example: scores summing to 1234 give
     * 24.
     */
    public static int computeTotal()
    {
        return (GameState.scores[0] + GameState.scores[1] + GameState.scores[2] + GameState.scores[3] + GameState.scores[4]) / 50;
    }
}
