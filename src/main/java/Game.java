import javax.microedition.lcdui.Graphics;

// Resource loading and unloading, data table reading, round and stage setup, and background drawing.
public final class Game extends GameBase {

    // A resource table entry is 9 bytes: type at 0, slot at 1, a big-endian parameter at 3..6,
    // pack number at 7 and entry number at 8.
    public static void loadResource(int index) {
        try {
            // Each resource occupies 9 bytes of the table, so entry 3 starts at byte 27.
            final int offset = index * 9;
            final byte type = GameBase.resourceTable[offset];
            final int slot = GameBase.resourceTable[offset + 1] & 0xFF;
            final int pack = GameBase.resourceTable[offset + 7] & 0xFF;
            final int entry = GameBase.resourceTable[offset + 8] & 0xFF;
            // The parameter is big-endian: the byte at offset+3 is the most significant. Bytes 01
            // 02 03 04 give 0x01020304.
            final int byte0 = GameBase.resourceTable[offset + 3 + 3] & 0xFF;
            final int byte1 = GameBase.resourceTable[offset + 3 + 2] & 0xFF;
            final int byte2 = GameBase.resourceTable[offset + 3 + 1] & 0xFF;
            final int byte3 = GameBase.resourceTable[offset + 3] & 0xFF;
            final int param = byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
            switch (type) {
                case 0:
                case 4: {
                    // The painter is loaded once. A slot that already holds one keeps it, and no
                    // pack is opened.
                    if (GameBase.painters[slot] != null) {
                        return;
                    }
                    ResourceUtil.openPack("/" + pack);
                    final Painter painter;
                    (painter = (GameBase.painters[slot] = new Painter(slot))).load(ResourceUtil.readEntry(entry), 0, 0, -1);
                    // Slot 48 gets a fixed frame setup and skips the parameter-driven
                    // configuration.
                    if (slot == 48) {
                        painter.setFrame(0, 0, -1, -1);
                        painter.setFrame(1, 0, 0, -1);
                        painter.setFrame(1, 1, -1, 0);
                        painter.setFrame(2, 0, 0, -1);
                        painter.setFrame(2, 1, -1, 0);
                        painter.setFrame(3, 0, 0, -1);
                        painter.setFrame(3, 1, -1, 0);
                        painter.setFrame(4, 0, 0, -1);
                        painter.setFrame(4, 1, -1, 0);
                        return;
                    }
                    // A zero parameter means the painter is used as loaded, with no sprite
                    // configuration.
                    if (param != 0) {
                        configureSprite(index, slot, param);
                        return;
                    }
                    break;
                }
                case 10: {
                    ResourceUtil.openPack("/" + pack);
                    GameBase.resources[slot] = ResourceUtil.readEntry(entry);
                    break;
                }
                // Entries 0 and 10 rows reach the same pack format, but type 1 needs two packs.
                // Pack N holds the text, and pack N+1 entry 0 holds the start offsets.
                case 1: {
                    // Text block in one pack, string start offsets in the next one.
                    ResourceUtil.openPack("/" + pack);
                    final byte[] textBytes = ResourceUtil.readEntry(entry);
                    ResourceUtil.closePack();
                    ResourceUtil.openPack("/" + (pack + 1));
                    int pos = 0;
                    final byte[] offsets = ResourceUtil.readEntry(0);
                    ResourceUtil.closePack();
                    // The count is a little-endian 16-bit value. Low byte 3 and high byte 0 give 3
                    // strings.
                    int count = offsets[pos++] & 0xFF;
                    // There are count+1 starts. starts[0] stays 0 and starts[count] is the text
                    // end, so each string is the run between two neighbours.
                    final short[] starts = new short[(count += ((offsets[pos++] & 0xFF) << 8)) + 1];
                    // Only count-1 offsets are stored, for strings 1 to count-1. With count 3 the
                    // loop reads two pairs into starts[1] and starts[2].
                    for (int i = 0; i < starts.length - 2; ++i) {
                        // Offsets are little-endian. They are masked to 0xFFFF when used, so
                        // values up to 65535 work although they are kept in a short.
                        starts[i + 1] = (short)((offsets[pos++] & 0xFF) + ((offsets[pos++] & 0xFF) << 8));
                    }
                    starts[count] = (short)textBytes.length;
                    GameBase.texts = new String[count];
                    for (int i = 0; i < GameBase.texts.length; ++i) {
                        // One byte before each next start is dropped, as a separator after every
                        // string. Starts 0, 4 and 9 give strings of length 3 and 4.
                        GameBase.texts[i] = new String(textBytes, starts[i] & 0xFFFF, (starts[i + 1] & 0xFFFF) - (starts[i] & 0xFFFF) - 1, "UTF-8").toUpperCase();
                    }
                    break;
                }
                case 7: {
                    // The old value is dropped before the new entry is read. Slot 22 keeps its old
                    // value until the assignment below replaces it.
                    if (GameBase.resources[slot] != null && slot != 22) {
                        GameBase.resources[slot] = null;
                    }
                    ResourceUtil.openPack("/" + pack);
                    final byte[] data = ResourceUtil.readEntry(entry);
                    // Slot 15 keeps the raw bytes. Every other slot gets the entry decoded by
                    // readValue.
                    if (slot == 15) {
                        GameBase.resources[slot] = data;
                        break;
                    }
                    // readValue reads through ResourceUtil's input, so that input must be set to
                    // this data first.
                    ResourceUtil.setInput(data);
                    GameBase.resources[slot] = readValue(data);
                    break;
                }
                case 8: {
                    // The entry field names another row of the table. The slot comes from that
                    // row, and the parameter comes from this one.
                    configureSprite(entry, GameBase.resourceTable[entry * 9 + 1], param);
                    break;
                }
                case 9: {
                    ResourceUtil.openPack("/" + pack);
                    GameBase.loadCustomResource(slot, ResourceUtil.readEntry(entry), param);
                    break;
                }
                case 11: {
                    ResourceUtil.openPack("/" + pack);
                    final byte[] tableData = ResourceUtil.readEntry(entry);
                    int pos = 0;
                    // Layout: one count byte, then for each table a length byte followed by that
                    // many bytes. Count and lengths are read as signed bytes.
                    final byte tableCount = tableData[pos++];
                    GameBase.byteTables = new byte[tableCount][];
                    // byteTables is replaced whole, so tables from an earlier load are no longer
                    // reachable from here.
                    GameBase.byteTableCount = tableCount;
                    for (int i = 0; i < tableCount; ++i) {
                        final byte length = tableData[pos++];
                        GameBase.byteTables[i] = new byte[length];
                        System.arraycopy(tableData, pos, GameBase.byteTables[i], 0, length);
                        pos += length;
                    }
                    break;
                }
                case 2: {
                    // The shared data is loaded once. Later calls return as soon as it exists.
                    if (ResourceUtil.sharedData != null) {
                        return;
                    }
                    ResourceUtil.openPack("/31");
                    ResourceUtil.loadShared(1, 2, 0);
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Only types 0, 7 and 11 release anything. Every other type, including 4, leaves state as it
     * is.
     */
    public static void unloadResource(int index) {
        final int offset = index * 9;
        final byte type;
        switch (type = GameBase.resourceTable[offset]) {
            case 0: {
                // The frames are cleared before the slot is emptied, so any other reference to
                // this painter also loses its frames.
                if (GameBase.painters[GameBase.resourceTable[offset + 1]] != null) {
                    GameBase.painters[GameBase.resourceTable[offset + 1]].frames = null;
                }
                GameBase.painters[GameBase.resourceTable[offset + 1]] = null;
                return;
            }
            case 7: {
                GameBase.resources[GameBase.resourceTable[offset + 1]] = null;
                return;
            }
            case 11: {
                GameBase.byteTables = null;
                return;
            }
            default:
                break;
        }
    }
    
    // A header byte gives the element width (high nibble), the kind (low three bits)
    // and whether the length that follows is a short (bit 3); kinds above 2 are nested arrays.
    private static Object readValue(final byte[] data) {
        // Example headers: 0x21 has width 2, kind 1 and a one-byte length, giving a short[] read
        // as shorts. 0x0A has width 0, kind 2 and a short length, giving an int[] read from bytes.
        final int header = ResourceUtil.readByte();
        final int width = header >> 4;
        final int kind = header & 0x7;
        final int length;
        if ((header & 0x8) != 0) {
            length = ResourceUtil.readShort();
        }
        else {
            length = ResourceUtil.readByte();
        }
        switch (kind) {
            case 0: {
                final byte[] values = new byte[length];
                for (int i = 0; i < length; ++i) {
                    values[i] = (byte)ResourceUtil.readByte();
                }
                return values;
            }
            case 1: {
                final short[] values = new short[length];
                for (int i = 0; i < length; ++i) {
                    // Width 0 packs each value in one byte. The byte is sign-extended, so 0xFF
                    // becomes -1.
                    if (width == 0) {
                        values[i] = (byte)ResourceUtil.readByte();
                    }
                    else {
                        values[i] = (short)ResourceUtil.readShort();
                    }
                }
                return values;
            }
            case 2: {
                final int[] values = new int[length];
                for (int i = 0; i < length; ++i) {
                    if (width == 0) {
                        values[i] = (byte)ResourceUtil.readByte();
                    }
                    else if (width == 1) {
                        values[i] = (short)ResourceUtil.readShort();
                    }
                    else {
                        values[i] = ResourceUtil.readInt();
                    }
                }
                return values;
            }
            default: {
                Object[] values = null;
                // For nested kinds the low two bits choose the element type: 0 is byte, 1 is
                // short, and anything else is int. Width 2 makes a 2-D array, and any other width
                // makes a 3-D one.
                switch (kind & 0x3) {
                    case 0: {
                        if (width == 2) {
                            values = new byte[length][];
                            break;
                        }
                        values = new byte[length][][];
                        break;
                    }
                    case 1: {
                        if (width == 2) {
                            values = new short[length][];
                            break;
                        }
                        values = new short[length][][];
                        break;
                    }
                    default: {
                        if (width == 2) {
                            values = new int[length][];
                            break;
                        }
                        values = new int[length][][];
                        break;
                    }
                }
                for (int i = 0; i < length; ++i) {
                    // Each element is a full value with its own header, read recursively from the
                    // same input.
                    values[i] = readValue(data);
                }
                return values;
            }
        }
    }
    
    public static void initRound() {
        GameBase.roundScore = 0;
        GameBase.roundBest = 100000;
        GameBase.roundResult = -1;
        GameBase.roundNumber = 1;
        GameBase.playerLevel = Progress.getLevel();
        GameBase.roundStats = new int[5];
        if (GameBase.gameMode == 0) {
            GameBase.opponentLevel = Progress.getLevel();
        }
        if (GameBase.gameMode == 1) {
            int level = 0;
            // The stored progress counts from 1, and 0 is treated like 1. Values 0 and 1 both read
            // index 94 (index 86 in mode 2).
            if ((level = GameBase.saveData[84]) > 0) {
                level = GameBase.saveData[84] - 1;
            }
            GameBase.opponentLevel = GameBase.saveData[level + 94];
        }
        if (GameBase.gameMode == 2) {
            int level = 0;
            if ((level = GameBase.saveData[85]) > 0) {
                level = GameBase.saveData[85] - 1;
            }
            GameBase.opponentLevel = GameBase.saveData[level + 86];
        }
        int pool = 5;
        if (GameBase.gameMode == 0) {
            GameBase.opponents = new int[5];
            // In mode 0 the first five rounds, numbered by saveData[327], use scripted sets. Round
            // 0 uses the default list.
            if (GameBase.saveData[327] < 5) {
                if (GameBase.saveData[327] == 0) {
                    for (int i = 0; i < 5; ++i) {
                        GameBase.opponents[i] = GameBase.defaultOpponents[i];
                        GameBase.saveData[i + 312] = (byte)GameBase.opponents[i];
                    }
                }
                else {
                    for (int i = 0; i < 5; ++i) {
                        GameBase.opponents[i] = GameBase.opponentSets[i][GameBase.saveData[327]];
                        GameBase.saveData[i + 312] = (byte)GameBase.opponents[i];
                    }
                }
            }
            else {
                for (int i = 0; i < 5; ++i) {
                    // The column is always odd: 1, 3, 5, 7 or 9, provided random returns 0 to 4
                    // inclusive.
                    GameBase.opponents[i] = GameBase.opponentPool[i][(ResourceUtil.random(0, 4) << 1) + 1];
                    // The chosen opponents are stored at saveData[312] onward, three or five
                    // entries depending on mode.
                    GameBase.saveData[i + 312] = (byte)GameBase.opponents[i];
                }
            }
            GameBase.lastOpponent = -1;
        }
        else {
            if (GameBase.gameMode == 1) {
                pool = 5;
            }
            else {
                pool = 6;
            }
            GameBase.opponents = new int[3];
            final int[] taken = new int[5];
            // In modes 1 and 2 the first two rounds are scripted. The second round fixes two
            // opponents and picks the third from the first three of the set.
            if (pool == 5 && GameBase.saveData[328] < 2) {
                if (GameBase.saveData[328] == 0) {
                    GameBase.opponents[0] = GameBase.opponentSets[5][0];
                    GameBase.opponents[1] = GameBase.opponentSets[5][1];
                    GameBase.opponents[2] = GameBase.opponentSets[5][2];
                }
                else {
                    GameBase.opponents[0] = GameBase.opponentSets[5][3];
                    GameBase.opponents[1] = GameBase.opponentSets[5][4];
                    GameBase.opponents[2] = GameBase.opponentSets[5][ResourceUtil.random(0, 2)];
                }
                for (int i = 0; i < 3; ++i) {
                    GameBase.saveData[i + 312] = (byte)GameBase.opponents[i];
                }
            }
            else if (pool == 6 && GameBase.saveData[329] < 2) {
                if (GameBase.saveData[329] == 0) {
                    GameBase.opponents[0] = GameBase.opponentSets[6][0];
                    GameBase.opponents[1] = GameBase.opponentSets[6][1];
                    GameBase.opponents[2] = GameBase.opponentSets[6][2];
                }
                else {
                    GameBase.opponents[0] = GameBase.opponentSets[6][3];
                    GameBase.opponents[1] = GameBase.opponentSets[6][4];
                    GameBase.opponents[2] = GameBase.opponentSets[6][ResourceUtil.random(0, 2)];
                }
                for (int i = 0; i < 3; ++i) {
                    GameBase.saveData[i + 312] = (byte)GameBase.opponents[i];
                }
            }
            else {
                // Avoid picking the previous opponent again
                if (GameBase.lastOpponent >= 0) {
                    for (int i = 0; i < 5; ++i) {
                        if (GameBase.lastOpponent == GameBase.opponentSets[pool][i]) {
                            taken[i] = 1;
                            break;
                        }
                    }
                }
                for (int i = 0; i < 3; ++i) {
                    int pick;
                    do {
                        pick = ResourceUtil.random(0, 4);
                    } while (taken[pick] == 1);
                    taken[pick] = 1;
                    // Candidate k maps to pool column 3k+1, which is 1, 4, 7, 10 or 13.
                    GameBase.opponents[i] = GameBase.opponentPool[pool][pick * 3 + 1];
                    GameBase.saveData[i + 312] = (byte)GameBase.opponents[i];
                }
            }
            // The third opponent of this round is the one the next round avoids.
            GameBase.lastOpponent = GameBase.saveData[314];
        }
        GameBase.stageIndex = 0;
    }
    
    public static void initStage() {
        GameBase.selectedItem = -1;
        GameBase.resetInput();
        GameBase.frameCount = 0;
        if (GameBase.playMode == 1) {
            if (GameBase.gameMode == 0) {
                // Mode 0 starts five levels below the player, clamped to 0..89. Level 3 gives 0,
                // and level 100 gives 89.
                if ((GameBase.currentLevel = GameBase.playerLevel - 5) < 0) {
                    GameBase.currentLevel = 0;
                }
                if (GameBase.currentLevel > 89) {
                    GameBase.currentLevel = 89;
                }
                GameBase.firstLevel = GameBase.currentLevel;
            }
            else if (GameBase.gameMode == 1) {
                GameBase.firstLevel = 0;
                GameBase.currentLevel = 0;
            }
            else {
                GameBase.firstLevel = 0;
                GameBase.currentLevel = 0;
            }
        }
        else {
            GameBase.currentLevel = GameBase.firstLevel = GameBase.stageLevels[GameBase.stageIndex];
        }
        // Quick play in play mode 1 always starts at level 0, whatever the mode chose.
        if (GameBase.isQuickPlay() && GameBase.playMode == 1) {
            GameBase.currentLevel = 0;
        }
        GameBase.shownLevel = GameBase.currentLevel;
        // stageIndex+1 must be a valid index into stageLevels. The stage ends one level before the
        // next stage starts.
        GameBase.lastLevel = GameBase.stageLevels[GameBase.stageIndex + 1] - 1;
        GameBase.comboCount = 0;
        GameBase.bonusCount = 0;
        GameBase.hitCount = 0;
        GameBase.missCount = 0;
        GameBase.perfectCount = 0;
        GameBase.goodCount = 0;
        GameBase.points = 0;
        GameBase.paused = false;
        GameBase.finished = false;
        GameBase.failed = false;
        GameBase.cleared = false;
        GameBase.roundOver = false;
        GameBase.energy = 15;
        if (GameBase.playMode == 0 || GameBase.playMode == 2 || GameBase.playMode == 3) {
            GameBase.timeLimit = 50000L;
            GameBase.timeSeconds = 50;
        }
        else if (GameBase.playMode == 1) {
            GameBase.timeLimit = 50000L;
            GameBase.timeSeconds = 50;
        }
        GameBase.timeUp = false;
        GameBase.timeElapsed = 0;
        GameBase.extraTime = 0;
        GameBase.hitTotal = 0;
        GameBase.missTotal = 0;
        GameBase.comboTotal = 0;
        GameBase.needsRedraw = true;
        // The old deck is emptied and detached before startStage, so a new stage never sees cards
        // from the previous one.
        if (GameBase.deck != null) {
            final Deck current;
            (current = GameBase.deck).clear();
            current.cards.removeAllElements();
            current.pile.removeAllElements();
            current.cards = null;
            current.pile = null;
            GameBase.deck = null;
        }
        GameBase.startStage(GameBase.stageLevels[3]);
    }
    
    public static void drawBackground(final Graphics graphics, final int x, final int y, final int index) {
        final int width = 240;
        final int height = 320;
        // The area is always 240x320 from the origin. Each background uses three entries of
        // backgroundColors.
        fillGradient(graphics, 0, 0, width, height, 32, GameBase.backgroundColors[index * 3], GameBase.backgroundColors[index * 3 + 1], GameBase.backgroundColors[index * 3 + 2]);
    }
    
    // Fills the area with a gradient in 20.12 fixed point; directions 0 and 1 run top to bottom, others left to right.
    public static void fillGradient(final Graphics graphics, int x, int y, int width, int height, final int steps, int fromColor, final int toColor, int direction) {
        // A direction outside 0..3 falls back to 0, top to bottom.
        if (direction > 3 || direction < 0) {
            direction = 0;
        }
        final boolean vertical;
        int span;
        if (vertical = (direction == 0 || direction == 1)) {
            span = height << 12;
        }
        else {
            span = width << 12;
        }
        // steps must not be zero. With height 320 and 32 steps, the span is 1310720 and each band
        // is 40960, which is 10 pixels.
        final int stepSize = span / steps;
        final int fromRed = fromColor >> 16 & 0xFF;
        final int fromGreen = fromColor >> 8 & 0xFF;
        final int fromBlue = fromColor & 0xFF;
        final int toRed = toColor >> 16 & 0xFF;
        final int toGreen = toColor >> 8 & 0xFF;
        final int toBlue = toColor & 0xFF;
        // Channel steps are in 1/4096 units. Band i gets from + i/steps of the difference, so the
        // last band stops one step short of toColor.
        final int redStep = (toRed - fromRed << 12) / steps;
        final int greenStep = (toGreen - fromGreen << 12) / steps;
        final int blueStep = (toBlue - fromBlue << 12) / steps;
        int left = x << 12;
        int top = y << 12;
        for (int i = 0; i < steps; ++i) {
            final int red = ResourceUtil.fromFixed((fromRed << 12) + redStep * i) & 0xFF;
            final int green = ResourceUtil.fromFixed((fromGreen << 12) + greenStep * i) & 0xFF;
            final int blue = ResourceUtil.fromFixed((fromBlue << 12) + blueStep * i) & 0xFF;
            graphics.setColor(red << 16 | green << 8 | blue & 0xFF);
            if (vertical) {
                // Each band's end is computed from the origin rather than summed, so rounding
                // never accumulates. The truncated stepSize leaves the last band under one pixel
                // short at most.
                graphics.fillRect(ResourceUtil.fromFixed(left), ResourceUtil.fromFixed(top), width, ResourceUtil.fromFixed((y << 12) + stepSize * (i + 1) - top));
                top = (y << 12) + stepSize * (i + 1);
            }
            else {
                graphics.fillRect(ResourceUtil.fromFixed(left), ResourceUtil.fromFixed(top), ResourceUtil.fromFixed((x << 12) + stepSize * (i + 1) - left), height);
                left = (x << 12) + stepSize * (i + 1);
            }
        }
    }
    
    public static void drawStageBackground() {
        final boolean modeOne = GameBase.playMode == 2 || GameBase.gameMode == 1;
        boolean modeTwo;
        // Stage 5 in these modes falls through to the theme backgrounds.
        if (modeTwo = (GameBase.playMode == 3 || GameBase.gameMode == 2)) {
            modeTwo = (GameBase.stageId != 5);
        }
        if (modeOne) {
            drawBackground(GameBase.graphics, 0, 0, 10);
            return;
        }
        if (modeTwo) {
            drawBackground(GameBase.graphics, 0, 0, 11);
            return;
        }
        // Each theme has a normal background and an alternative used by a few listed stages.
        // Themes outside 0..4 draw nothing.
        if (GameBase.theme == 0) {
            if (GameBase.stageId == 20 || GameBase.stageId == 12 || GameBase.stageId == 26) {
                drawBackground(GameBase.graphics, 0, 0, 7);
                return;
            }
            drawBackground(GameBase.graphics, 0, 0, 6);
        }
        else if (GameBase.theme == 1) {
            if (GameBase.stageId == 10 || GameBase.stageId == 17) {
                drawBackground(GameBase.graphics, 0, 0, 9);
                return;
            }
            drawBackground(GameBase.graphics, 0, 0, 8);
        }
        else if (GameBase.theme == 2) {
            if (GameBase.stageId == 22 || GameBase.stageId == 8) {
                drawBackground(GameBase.graphics, 0, 0, 3);
                return;
            }
            drawBackground(GameBase.graphics, 0, 0, 2);
        }
        else if (GameBase.theme == 3) {
            if (GameBase.stageId == 5 || GameBase.stageId == 13) {
                drawBackground(GameBase.graphics, 0, 0, 5);
                return;
            }
            drawBackground(GameBase.graphics, 0, 0, 4);
        }
        else if (GameBase.theme == 4) {
            if (GameBase.stageId == 23 || GameBase.stageId == 18) {
                drawBackground(GameBase.graphics, 0, 0, 1);
                return;
            }
            drawBackground(GameBase.graphics, 0, 0, 0);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(...) so the
        // compiler sees the method end. The call itself never returns.
        throw (T) thrown;
    }
}
