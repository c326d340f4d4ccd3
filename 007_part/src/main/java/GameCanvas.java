/*
 * Runs a menu-driven role-playing text game on a MIDP Canvas. loadResources unpacks data.dat into
 * glyph sheets, Huffman text tables, hero templates, item and enemy tables, and loads script.dat;
 * after that, run loops over scenes. runScene interprets a byte-coded scene and decodes compressed
 * text into glyph codes, which addCode wraps into lines with selectable entries; selectEntry draws
 * those lines and returns the chosen entry's value, which runCommand executes as one more script
 * instruction. Menus, checks and dice combat all read and change the hero kept in gameState,
 * experience and balance, and saveState and loadState turn that hero into bytes. Input is handed
 * over through lastKey: waitKey blocks on the canvas monitor until keyPressed or commandAction
 * stores a code and calls notify.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is both the CommandListener and the Runnable, and its own monitor pairs waitKey with
 * keyPressed and commandAction. Field initializers run top to bottom, so resources must be opened
 * before texts reads from it, and texts must exist before messages copies three of its entries.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Glyph codes of the text being laid out, filled by addCode from index 0 up to layoutLength.
     * Codes below symbolCount are glyphs and -1 (255 unsigned) is a stretchable space. Codes from
     * symbolCount up mark entries, and image lines hold an image key and a band number. The buffer
     * doubles in place when full.
     */
    public byte[] layoutCodes = new byte[1000];
    /**
     * Exclusive end offset in layoutCodes of each closed line; each line starts where the previous
     * one ended (getLineStart). endLine grows this array together with lineAligns.
     */
    public short[] lineEnds = new short[100];
    /**
     * Drawing mode of each line for drawAligned: 0 left-aligned, 1 justified at spaces, 2
     * centered, 3 one 8-pixel band of an image.
     */
    public byte[] lineAligns = new byte[100];
    /**
     * For each entry added by addEntry: the line its marker was placed on (entryOffsets) and the
     * value selectEntry returns when it is chosen (entryValues), which is a script offset, a scene
     * number or an option number. Indexed by the marker code minus symbolCount.
     */
    public final short[] entryOffsets = new short[100];
    public final short[] entryValues = new short[100];
    /**
     * Opened during field initialization so that readTexts on the next line can read from it. The
     * constructor reads the index lists that follow and closes it, and loadResources later points
     * this field at data.dat for one more readTexts call.
     */
    InputStream resources = getClass().getResourceAsStream("/strings.dat");
    public byte[][] texts = readTexts();
    /**
     * Filled by the constructor from the rest of strings.dat. labels holds the titles of group 0
     * menus, menuTexts seven sets of lines indexed by menu number, and cardLabels one set of row
     * captions per card type for the detail view. Entries are shared references into texts, or
     * null where an index was out of range.
     */
    public byte[][] labels;
    public byte[][][] menuTexts;
    public byte[][][] cardLabels;
    public final Command backCommand = new Command("Back", Command.BACK, 1);
    public final Command menuCommand = new Command("Menu", Command.SCREEN, 1);
    public final Command infoCommand = new Command("Info", Command.SCREEN, 1);
    public final Command valuesCommand = new Command("Values", Command.SCREEN, 1);
    public final Command costCommand = new Command("Cost", Command.SCREEN, 1);
    /**
     * Set once the constructor has finished, whether or not reading strings.dat succeeded.
     */
    public boolean ready;
    /**
     * State of the linear congruential generator used by nextRandom, kept to 32 bits. resetSeed
     * reseeds it from the clock before checks and combat, and saveState stores it with the hero.
     */
    public long seed;
    public HeroSyncMidlet midlet;
    /**
     * Reused for every save-slot timestamp in drawHeaderRow, so drawing a row creates no new date
     * objects.
     */
    public Date date = new Date();
    public Calendar calendar = Calendar.getInstance();
    public int layoutLength;
    public int lineCount;
    public int entryCount;
    /**
     * Script variables, written by opcode 6 and read by value expressions. flagTexts pairs a
     * variable index with a text index, and menu 0x204 lists the text of every pair whose variable
     * is nonzero.
     */
    public byte[] variables;
    public byte[] flagTexts;
    /**
     * Scene to run next. The run loop compares it before and after a scene; scripts, commands,
     * checks and combat change it to move the story on.
     */
    public short sceneId;
    /**
     * Return scene, stored by script opcode 24 and restored by command opcode 7.
     */
    public short savedScene;
    /**
     * Experience triggers as flat triples of shorts: scene number, bit index in gameState[2], and
     * points. triggerCount counts shorts, so checkTriggers steps through them by 3.
     */
    public final short[] triggers = new short[50];
    public int triggerCount;
    /**
     * Upgrade prices as 32 rows of 5 cost classes; getPrice reads entry row * 5 + class.
     */
    short[] priceTable = new short[160];
    /**
     * Nine groups of four skill indices. The first is the skill a weapon asks for; the other
     * three, when not negative, are alternatives that pickBestSkill may use in its place.
     */
    byte[] skillGroups = new byte[36];
    public final byte[][] emptyTexts = {};
    /**
     * Nine purchasable items of 7 bytes each: name text index, a big-endian cost in bytes 1 and 2,
     * then two (requirement, amount) pairs read by drawSlot. Item n is owned when hero flag n is
     * set.
     */
    public byte[] itemInfo = new byte[63];
    /**
     * Hero templates of 72 bytes each: 4 flag bytes copied into gameState[1], 48 base values read
     * by getStat from offset 4, and 20 starting card ids from offset 52. recordIndex holds two
     * name text indices per template.
     */
    public byte[] records;
    public byte[] recordIndex;
    /**
     * Hero state, null when no hero exists. The slots, as built by initState, are: 0 name codes; 1
     * flag bits; 2 claimed experience triggers; 3 temporary modifiers and 4 bought increases (56
     * entries each, both added by getValue); 5 twenty carried card ids (-1 when empty); 6 the
     * inventory slot equipped in each of three categories; 7 script event bits.
     */
    byte[][] gameState;
    byte currentRecord;
    /**
     * Total experience decides the level (getValue(51)), and balance is the part not yet spent.
     * addExperience raises both, while buyUpgrade lowers only balance.
     */
    short experience;
    short balance;
    /**
     * Bit counts of gameState[2] and gameState[7], read from data.dat; initState sizes those
     * arrays from them.
     */
    int flagCount;
    int eventCount;
    /**
     * Three attribute indices per talent, stored at (talent - 24) * 3. Talent checks roll against
     * each of them, and getMaxLevel uses the best.
     */
    byte[] talentAttributes = new byte[72];
    /**
     * Encumbrance modifier for each skill from 11 to 38, read by getEncumbrance.
     */
    byte[] burdenModifiers = new byte[28];
    /**
     * Enemy templates of 7 bytes each; runCombat copies one into bytes 1 to 7 of a fighter record.
     */
    byte[] cardTable;
    /**
     * Card definitions. Byte 0 is the type, which fixes the length (9, 4, 5 or 3 bytes for types 0
     * to 3), and byte 1 is the name in textTable. cardValues holds each card's base price for
     * calcPrice.
     */
    byte[][] cardDefs;
    short[] cardValues;
    /**
     * Small lookup table read by value expressions of kind 14, sub 2.
     */
    byte[] constants;
    /**
     * Second text table, read from data.dat by readTexts. getTableText indexes it with the
     * unsigned value of a byte, so indices run from 0 to 255.
     */
    byte[][] textTable;
    /**
     * Two codes per compound symbol from pairBase to 255; emitPair expands a compound code into
     * its pair recursively.
     */
    byte[] pairTable;
    /**
     * Cleared by game option 7 to leave the run loop.
     */
    boolean running = true;
    /**
     * Drawing viewport. drawText, drawNumber and drawClipped add viewX and viewY to their
     * coordinates and trim to viewWidth and viewHeight.
     */
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Start of the line being filled in layoutCodes, and the pixel width of the codes from there
     * to layoutLength.
     */
    public int lineStart;
    public int currentLineWidth;
    /**
     * First compound code, symbolCount + 4. Leaves 0 and 1 switch to capitals, 2 and 3 are line
     * break and space, and 4 up are glyphs (see emitPair).
     */
    int pairBase;
    /**
     * Set by decoded leaves 0 and 1. While it is set, small-letter codes are turned into capitals
     * until a non-letter is decoded.
     */
    boolean textMode;
    /**
     * Toggled by the Values/Cost command; shows the price column instead of the current value in
     * menus 7 to 9.
     */
    public boolean altMode;
    /**
     * Toggled with left or right in menu 8. It chooses whether buying raises the first or the
     * second half of a packed skill value, by adding 48 to the upgrade code.
     */
    public boolean flipped;
    /**
     * Four column captions, drawn by drawLabels at the rowY positions.
     */
    public byte[][] rowTexts = {{}, {}, {}, {}};
    /**
     * Board drawing area in pixels, 14 pixels smaller than the screen each way; rowCount is its
     * height in 8-pixel text rows.
     */
    public int boardWidth;
    public int boardHeight;
    public int rowCount;
    /**
     * One-row image that copyRow uses to move a row of boardImage while scrolling.
     */
    public Image rowBuffer;
    public Image splashImage;
    public Image boardImage;
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen-size image holding the frame that loadResources draws once. paint copies boardImage
     * into it at (7, 7) and then draws it to the display.
     */
    public Image screenImage;
    public Graphics screenGraphics;
    public Graphics rowGraphics;
    public Graphics boardGraphics;
    /**
     * Last input: a Canvas game action from keyPressed, or from commandAction -1 for menu, -2 for
     * info, -3 for back and -4 for the value/cost toggle.
     */
    public int lastKey;
    /**
     * x positions of the right-hand number columns: labelX for signed values, valueX for roll
     * results.
     */
    public int labelX;
    public int valueX;
    /**
     * x positions of the four fighter columns, 12 pixels apart: rowY[k] = boardWidth + 2 - (4 - k)
     * * 12, so with boardWidth 100 they are 54, 66, 78 and 90.
     */
    public int[] rowY;
    /**
     * Scratch fighter record in the 12-byte layout of cardRecords, filled by writeCardHeader for
     * the equipment header.
     */
    public final byte[] headerBuf = new byte[12];
    /**
     * Single-slot image cache: cachedImage is the image for imageKey, and imageKey is -1 when
     * nothing is cached.
     */
    public Image cachedImage;
    /**
     * Image number pageCount, drawn behind every d20 roll.
     */
    public Image backImage;
    /**
     * Colors that getForeColor and getBackColor pick with highlight as the index; those methods
     * show how selection swaps them.
     */
    public int[] palette = {0, 0x0000a0, 0xc00000, 0x808080};
    public int[] altPalette = {16777215, 16777215};
    /**
     * Eight copies of the font, one per highlight row (index >> 1) and selection state (index &
     * 1). Each is prepainted in its colors, so drawGlyph only copies pixels.
     */
    public Image[] glyphSheets;
    /**
     * 16 by 8 entry marker: the left half is drawn normally and the right half when the entry is
     * selected.
     */
    public final Image tileImage = Image.createImage(16, 8);
    /**
     * One bit per card definition, read by command opcode 22; menu 15 lists only cards whose bit
     * is set.
     */
    public byte[] cardFlags;
    /**
     * Text index naming each save slot.
     */
    public byte[] slotNameIds;
    /**
     * Canonical Huffman tables built by loadResources, one per leaf code that can precede a
     * symbol. codeLengths[len] counts the codes of that bit length, codeOffsets[len] is the first
     * code of that length, and codeValues holds the symbols, longest codes first.
     */
    byte[][] codeLengths;
    byte[][] codeValues;
    short[][] codeOffsets;
    /**
     * Reads the script image in midlet.chunks[2]. reset() returns to the mark of the underlying
     * ByteArrayInputStream, which starts at 0, so callers reset and then skip to an absolute
     * offset.
     */
    DataInputStream scriptStream;
    int scriptLength;
    /**
     * Number of glyphs; also the first entry-marker code.
     */
    public int symbolCount;
    /**
     * Glyph widths in pixels, and each glyph's top-left corner in the glyph sheets.
     */
    public byte[] fontData;
    public byte[] glyphX;
    public byte[] glyphY;
    /**
     * Base image number, added to the image operand of script opcode 3.
     */
    public byte startPage;
    /**
     * Number of intro pages. Images 0 to pageCount - 1 are the pages, image pageCount is the die
     * background, and the eight images after it are frame pieces.
     */
    public byte pageCount;
    /**
     * Percent added to card base prices when buying and selling, set by command opcode 22;
     * calcPrice multiplies by 100 + percent.
     */
    int buyPercent;
    int sellPercent;
    /**
     * Palette row for the next text or fill; callers set it before drawing a colored value and
     * reset it to 0 afterwards.
     */
    public int highlight;
    public int imageKey = -1;
    /**
     * Combat and low-health endings: index 0 for the default combat outcome, 1 and 2 chosen by the
     * outcome, and 2 also when a scene leaves health below 5.
     */
    byte[][] messages = {texts[82], texts[83], texts[84]};
    /**
     * Number of rounds shown in the current combat, readable by scripts.
     */
    int combatRounds;
    /**
     * Fighter records, 12 bytes each, with fighter 0 the hero: 0 name text, 1 weapon card or -1, 2
     * initiative, 3 attack target, 4 parry target, 5 health, 6 armor, 7 flag bits, 8 damage code,
     * 9 carried modifier, 10 set by a secondary hit (for fighter 0, taken from health every
     * round), 11 already hit this round. order lists target fighters for menu 20.
     */
    byte[] cardRecords;
    byte[] order;
    /**
     * Last check margin and last health change, both readable by scripts.
     */
    public int lastResult;
    public int lastDelta;
    /**
     * Progress bar state: progressX is the width already drawn, progressTemp the width being
     * tested, and progressStep one tenth of the screen width, the smallest step drawn on row 0.
     */
    int progressX;
    int progressTemp;
    int progressStep = getWidth() / 10;
    /**
     * What paint shows: 0 a white screen, 1 the centered intro page, 2 a loading bar of
     * progressWidth pixels, 3 the framed board.
     */
    public int phase = 0;
    public int progressWidth = 0;

    /**
     * Reads a table from resources: a count byte, then for each entry a length byte and that many
     * bytes, so both counts run from 0 to 255. Each entry is filled with readFully through a fresh
     * DataInputStream around the same stream. A read failure is swallowed and the partly filled
     * array returned, or null if even the count could not be used.
     */
    public final byte[][] readTexts() {
        byte[][] result = null;
        try {
            result = new byte[resources.read()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new byte[resources.read()];
                new DataInputStream(resources).readFully(result[i]);
            }
            return result;
        } catch (Exception e) {}
        return result;
    }

    /**
     * Reads a count byte and that many indices into texts, and returns the matching shared arrays;
     * an index past the end of texts leaves null.
     */
    public byte[][] readIndexedTexts() throws Exception {
        byte[][] result = new byte[resources.read()][];
        for (int i = 0; i < result.length; i++) {
            int index = resources.read();
            if (index < texts.length) {
                result[i] = texts[index];
            }
        }
        return result;
    }

    /**
     * Reads count index lists one after another.
     */
    public byte[][][] readTextSets(int count) throws Exception {
        byte[][][] result = new byte[count][][];
        for (int i = 0; i < result.length; i++) {
            result[i] = readIndexedTexts();
        }
        return result;
    }

    /**
     * Reads the index lists that follow the text table in a fixed order: titles, seven option
     * sets, three caption sets. A read failure is swallowed and leaves the later sets null. The
     * screen size is taken here, before loadResources derives the board size from it.
     */
    public GameCanvas(HeroSyncMidlet midlet) {
        this.midlet = midlet;
        try {
            labels = readIndexedTexts();
            menuTexts = readTextSets(7);
            cardLabels = readTextSets(3);
            resources.close();
        } catch (Exception e) {}
        ready = true;
        resetSeed();
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Reseeds from the clock; called before each check and each combat.
     */
    public final void resetSeed() {
        seed = System.currentTimeMillis();
    }

    /**
     * Advances a 32-bit linear congruential generator and scales its top 16 bits to 0 .. range - 1
     * by multiplying and shifting instead of taking a modulo. Example: if those bits are 32768 and
     * range is 6, 32768 * 6 >>> 16 gives 3, so nextRandom(6) + 1 yields 4.
     */
    public final int nextRandom(int range) {
        // Masking keeps the state within 32 bits. The cast on the next line takes those bits, and
        // >>> 16 gives their top half, 0 to 65535.
        seed = seed * 1091289595L + 2542161L & 0xffffffffL;
        return ((int) seed >>> 16) * range >>> 16;
    }

    /**
     * Appends one code and wraps when the current line grows past boardWidth. It looks back for
     * the last space after lineStart. If there is one, the space is removed by shifting the tail
     * left and the line is closed there as justified (kind 1); otherwise the line is closed before
     * the code just added (kind 0). endLine then measures what moved to the new line.
     */
    public final void addCode(byte code) {
        if (layoutLength >= layoutCodes.length) {
            System.gc();
            byte[] grown = new byte[layoutCodes.length * 2];
            System.arraycopy(layoutCodes, 0, grown, 0, layoutCodes.length);
            layoutCodes = grown;
            System.gc();
        }
        layoutCodes[layoutLength] = code;
        currentLineWidth += getCharWidth(code);
        layoutLength++;
        // Example: boardWidth 100 and lineStart 0, codes 0 to 11 measure 96 with a space at 7, and
        // a 6-pixel glyph arrives at 12. The width of 102 exceeds 100, the scan finds 7, codes 8
        // to 12 move to 7 to 11, and the line ends at 7 as justified.
        if (currentLineWidth > boardWidth) {
            short pos;
            for (pos = (short) (layoutLength - 1); pos >= lineStart && layoutCodes[pos] != -1; pos--) {}
            if (pos > lineStart) {
                layoutLength--;
                for (int i = pos; i < layoutLength; i++) {
                    layoutCodes[i] = layoutCodes[i + 1];
                }
                endLine(pos, (byte) 1);
                return;
            }
            // No space after lineStart: break before the new code, which then starts the next line
            // alone.
            endLine((short) (layoutLength - 1), (byte) 0);
            return;
        }
    }

    /**
     * For each of the three categories, equips the first inventory slot whose card type equals the
     * category number, or -1 if there is none; used after creating or loading a hero.
     */
    public final void assignSlots() {
        for (int i = 0; i < gameState[6].length; i++) {
            gameState[6][i] = -1;
            for (byte slot = 0; slot < 20; slot++) {
                byte[] card;
                if ((card = getSlotRecord(slot)) != null && card[0] == i) {
                    gameState[6][i] = slot;
                    break;
                }
            }
        }
    }

    /**
     * Builds a new hero through a series of prompts. Steps: flag 9 from menu 5, template from menu
     * 12, flags and starting cards copied from the template, modifiers and experience cleared,
     * starting money, equipment, name, then the character sheet. Any cancel or exception returns
     * false and leaves a half-built gameState, which runGameSelect replaces with the previous
     * hero.
     */
    public final boolean createHero() {
        try {
            initState();
            int choice;
            // With action -1, runMenu returns the cursor, or -1 when the player backs out.
            if ((choice = runMenu(5, -1, 2, true)) < 0) {
                return false;
            }
            boolean first = choice == 0;
            setFlag(9, first);
            // One menu row per 72-byte template; the byte cast keeps -1 for back.
            if ((currentRecord = (byte) runMenu(12, -1, records.length / 72, true)) < 0) {
                return false;
            }
            // Copying the template's flag bytes overwrites flag 9, so it is set again afterwards.
            System.arraycopy(records, currentRecord * 72, gameState[1], 0, gameState[1].length);
            setFlag(9, first);
            // The template's 20 starting card ids follow its 4 flag bytes and 48 base values.
            System.arraycopy(records, currentRecord * 72 + 4 + 48, gameState[5], 0, 20);
            for (int i = 0; i < gameState[3].length; i++) {
                gameState[3][i] = 0;
                gameState[4][i] = 0;
            }
            experience = 0;
            balance = experience;
            // Starting money is value 8 cubed, added in denomination 2 and spread over the purse
            // by addMoney. For example, 64 ends up as 6 at position 53 and 4 at position 54.
            int level = getValue(8);
            addMoney(2, level * level * level);
            assignSlots();
            // A null name means the prompt was cancelled. The bytes are treated as glyph codes by
            // the case changes below.
            if ((gameState[0] = midlet.promptHeroName()) == null) {
                return false;
            }
            // Capitalizes the first letter and lowercases the rest; codes that are not letters
            // pass through unchanged.
            for (int i = 0; i < gameState[0].length; i++) {
                if (i == 0) {
                    gameState[0][i] = toUpperLetter(gameState[0][i]);
                } else {
                    gameState[0][i] = toLowerLetter(gameState[0][i]);
                }
            }
            runGameSelect(1, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Definition of the card equipped in a category; a -1 in gameState[6] gives null through
     * getSlotRecord.
     */
    byte[] getSlotCard(byte slot) {
        return getSlotRecord(gameState[6][slot]);
    }

    /**
     * When the hero has rank 0 (low five bits) in a skill that heads a group in skillGroups,
     * returns the group member with the highest rank, keeping the earlier one on ties. Otherwise
     * returns the skill itself. Callers take 2 off the base when a substitute comes back.
     */
    byte pickBestSkill(byte skill) {
        if (lowBits(getValue(skill)) == 0) {
            for (int i = 0; i < 9; i++) {
                if (skillGroups[i * 4] == skill) {
                    for (int k = 1; k < 4; k++) {
                        if (skillGroups[i * 4 + k] >= 0 && lowBits(getValue(skillGroups[i * 4 + k])) > lowBits(getValue(skill))) {
                            skill = skillGroups[i * 4 + k];
                        }
                    }
                    return skill;
                }
            }
            return skill;
        }
        return skill;
    }

    /**
     * Fills the first 12 bytes of a fighter record for the hero from values, equipment and flags.
     * Byte 7 is never written, so it keeps its previous content, which is zero in a new record.
     * Any exception stops the filling and is swallowed, leaving later bytes as they were.
     */
    public final void writeCardHeader(byte[] header) {
        try {
            header[0] = -1;
            header[2] = (byte) getValue(50);
            byte attack = (byte) getValue(48);
            byte parry = (byte) getValue(49);
            header[8] = 0;
            header[5] = (byte) getValue(9);
            header[6] = 0;
            byte[] weapon = getSlotCard((byte) 0);
            byte skill;
            if (weapon != null) {
                header[1] = gameState[5][gameState[6][0]];
                // A substitute skill costs 2 attack and 3 parry.
                skill = pickBestSkill(weapon[8]);
                if (skill != weapon[8]) {
                    attack -= 2;
                    parry -= 3;
                }
                // The skill's packed value is split into attack and parry parts (extractHigh and
                // extractLow), and then the weapon's own bonuses in bytes 5 and 6 are added.
                byte baseAttack = (byte) (attack + extractHigh(getValue(skill)));
                byte baseParry = (byte) (parry + extractLow(getValue(skill)));
                attack = (byte) (baseAttack + weapon[5]);
                parry = (byte) (baseParry + weapon[6]);
                header[2] += weapon[7];
                header[8] = weapon[2];
                // Damage bonus for value 7 above the weapon's threshold in byte 3, one point per
                // byte-4 step: value 15, threshold 12 and step 2 give (15 - 12) / 2 = 1 extra.
                // Lower values give no penalty, because only positive results are added.
                int extra = (getValue(7) - weapon[3]) / weapon[4];
                if (extra > 0) {
                    header[8] += extra;
                }
            } else {
                header[1] = -1;
                // Unarmed: damage code 32 means one die and no flat bonus (top three bits 1, low
                // five bits 0), and skill -1 makes getEncumbrance return 3.
                header[8] = 32;
                skill = -1;
            }
            byte[] armor = getSlotCard((byte) 1);
            if (armor != null) {
                header[2] -= getArmorBurden(false);
                header[6] += armor[2];
            }
            byte[] shield = getSlotCard((byte) 2);
            if (shield != null) {
                header[2] += shield[4];
                int bonus;
                if (parry >= 15) {
                    bonus = 1;
                } else {
                    bonus = 0;
                }
                attack += shield[2];
                // With a shield, parry is recomputed from value 49 plus the shield's byte 3. It
                // gains 1 if the parry so far had reached 15, and 1, 2 and 2 more for flags 3, 7
                // and 8.
                parry = (byte) (bonus + (getValue(49) + shield[3]));
                if (hasFlag(3)) {
                    parry++;
                }
                if (hasFlag(7)) {
                    parry += 2;
                }
                if (hasFlag(8)) {
                    parry += 2;
                }
            }
            // Encumbrance is split between the two values: a penalty of 3 takes 1 from attack and
            // 2 from parry.
            byte penalty = getEncumbrance(skill, false);
            byte finalAttack = (byte) (attack - penalty / 2);
            byte finalParry = (byte) (parry - (penalty + 1) / 2);
            header[3] = finalAttack;
            header[4] = finalParry;
        } catch (Exception e) {}
    }

    /**
     * Takes the base value from the current template; values 9 and 10 are raised by formulas over
     * other values. Those formulas use getValue, so modifiers of the inputs count. Example for 9:
     * with value 6 at 12 and value 7 at 13, (24 + 13 + 1) / 2 = 19 is added.
     */
    public final int getStat(int index) {
        int value = records[currentRecord * 72 + 4 + index];
        if (index == 9) {
            value += (getValue(6) * 2 + getValue(7) + 1) / 2;
        }
        if (index == 10) {
            value += (getValue(0) + getValue(6) + getStat(5) + 1) / 2;
        }
        return value;
    }

    /**
     * Indices 0 to 47 come from getStat, 48 to 50 are rounded fifths of sums of other values, and
     * 51 is the level. Every index below 56 then gets both modifier layers added, including purse
     * positions 52 to 55, which start from 0. Indices from 56 up give 0.
     */
    int getValue(int index) {
        int value;
        if (index >= 0 && index < 48) {
            value = getStat(index);
        } else {
            switch (index) {
                case 48:
                    // Example: values 0, 5 and 7 of 12, 13 and 11 sum to 36, and roundDiv(36, 5)
                    // is 7.
                    value = roundDiv(getValue(0) + getValue(5) + getValue(7), 5);
                    break;
                case 49:
                    value = roundDiv(getValue(2) + getValue(5) + getValue(7), 5);
                    break;
                case 50:
                    value = roundDiv(getValue(0) * 2 + getValue(2) + getValue(5), 5);
                    break;
                case 51:
                    // level reached with the current experience
                    for (value = 1; (value + 1) * value * 50 <= experience; value++) {}
                    break;
                default:
                    value = 0;
                    break;
            }
        }
        if (index < gameState[3].length) {
            value += gameState[3][index] + gameState[4][index];
        }
        return value;
    }

    int readPurse() {
        int score = 0;
        int factor = 1;
        for (int index = 55; index >= 52; index--) {
            score += (getValue(index) & 0xff) * factor;
            factor *= 10;
        }
        return score;
    }

    int readNumber(int index) {
        int value;
        if (index >= 52 && index < 56) {
            value = readPurse();
            for (int k = 3; k > index - 52; k--) {
                value /= 10;
            }
            return value;
        }
        value = getValue(index);
        return value;
    }

    public final byte[] newBitArray(int bits) {
        return new byte[(bits - 1) / 8 + 1];
    }

    byte[] getTableText(byte index) {
        return textTable[index & 0xff];
    }

    public final void setVariable(int index, byte value) {
        variables[index] = value;
    }

    byte[] getRecordName(int index, boolean capitalize) {
        int pos = index * 2;
        if (!hasFlag(9)) {
            pos++;
        }
        byte[] name = getTableText(recordIndex[pos]);
        if (capitalize) {
            name[0] = toUpperLetter(name[0]);
        } else {
            name[0] = toLowerLetter(name[0]);
        }
        return name;
    }

    byte[] getSlotRecord(byte slot) {
        byte card;
        if (slot >= 0 && (card = gameState[5][slot]) >= 0) {
            return cardDefs[card];
        }
        return null;
    }

    int readOpcodeValue() throws Exception {
        int op = scriptStream.read();
        if ((op & 1) == 0) {
            return op >> 1;
        }
        int kind = op >> 1 & 0xf;
        if (kind >= 0 && kind <= 1) {
            int value = readOpcodeValue();
            switch (kind) {
                case 0:
                    return value == 0 ? 1 : 0;
                case 1:
                    return -value;
                default:
                    break;
            }
        }
        if (kind >= 2 && kind <= 13) {
            int left = readOpcodeValue();
            int right = readOpcodeValue();
            switch (kind) {
                case 2:
                    return left * right;
                case 3:
                    return left / right;
                case 4:
                    return left + right;
                case 5:
                    return left - right;
                case 6:
                    return left < right ? 1 : 0;
                case 7:
                    return left > right ? 1 : 0;
                case 8:
                    return left == right ? 1 : 0;
                case 9:
                    return left <= right ? 1 : 0;
                case 10:
                    return left >= right ? 1 : 0;
                case 11:
                    return left != right ? 1 : 0;
                case 12:
                    return left != 0 && right != 0 ? 1 : 0;
                case 13:
                    return left == 0 && right == 0 ? 0 : 1;
                default:
                    break;
            }
        }
        if (kind == 14) {
            int sub = op >>> 5;
            int total = 0;
            switch (sub) {
                case 0:
                    {
                        int count = scriptStream.read();
                        for (int k = 0; k < count; k++) {
                            total += nextRandom(6) + 1;
                        }
                        return total;
                    }
                case 1:
                    {
                        int count = scriptStream.read();
                        for (int k = 0; k < count; k++) {
                            total += nextRandom(20) + 1;
                        }
                        return total;
                    }
                case 2:
                    return constants[readOpcodeValue()];
                case 3:
                    return lastResult;
                case 4:
                    return combatRounds;
                case 5:
                case 6:
                case 7:
                    for (int k = 0; k < gameState[5].length; k++) {
                        byte[] card;
                        if ((card = getSlotRecord((byte) k)) != null && card[0] == sub - 5) {
                            total++;
                        }
                    }
                    return total;
                case 8:
                    return lastDelta;
                default:
                    break;
            }
        }
        if (kind == 15) {
            int sub = op >>> 5;
            byte arg = scriptStream.readByte();
            switch (sub) {
                case 0:
                    return variables[arg];
                case 1:
                    return readNumber(arg);
                case 3:
                    if (cardRecords != null) {
                        return cardRecords[arg * 12 + 5];
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    public final void addStat(int layer, int index, int amount) {
        if (index >= 52 && index < 56) {
            addMoney(index - 52, amount);
        } else {
            gameState[3 + layer][index] += amount;
            if (layer == 0 && index == 9) {
                if (gameState[3 + layer][index] > 0) {
                    gameState[3 + layer][index] = 0;
                }
                int current = getValue(9);
                if (current < 0) {
                    gameState[3 + layer][index] -= current;
                }
            }
        }
    }

    public final int adjustStat(int digit, int position, int amount) {
        int scaled = amount;
        int stored = gameState[4][52 + position] & 0xff;
        for (int k = position; k < 3; k++) {
            stored *= 10;
        }
        for (int k = digit; k < 3; k++) {
            scaled *= 10;
        }
        int sum = stored + scaled;
        int shift;
        for (shift = 3; shift > position; shift--) {
            sum /= 10;
        }
        if (sum < 0) {
            sum = 0;
        }
        if (sum > 255) {
            sum = 255;
        }
        int delta = sum - (gameState[4][52 + position] & 0xff);
        gameState[4][52 + position] = (byte) sum;
        for (; shift > digit; shift--) {
            delta /= 10;
        }
        for (; shift < digit; shift++) {
            delta *= 10;
        }
        return amount - delta;
    }

    public final void addMoney(int digit, int amount) {
        if (digit >= 0 && digit < 4) {
            for (int position = 0; position < 4; position++) {
                amount = adjustStat(digit, position, amount);
            }
            return;
        }
    }

    public final void loadState(byte[] data, int offset, boolean keepSeed) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        stream.skip(offset);
        sceneId = stream.readShort();
        if (keepSeed) {
            stream.readLong();
        } else {
            seed = stream.readLong();
            gameState[0] = new byte[stream.read()];
            stream.read(gameState[0]);
            currentRecord = stream.readByte();
        }
        experience = stream.readShort();
        balance = stream.readShort();
        for (int i = 1; i < 8; i++) {
            stream.read(gameState[i]);
        }
        stream.read(variables);
        stream.close();
    }

    public final void addExperience(short amount) {
        experience += amount;
        balance += amount;
    }

    byte roundDiv(int value, int divisor) {
        return (byte) ((value << 1) / divisor + 1 >> 1);
    }

    boolean addCardToSlot(byte card) {
        int free = -1;
        for (int i = 0; i < 20; i++) {
            if (gameState[5][i] == -1) {
                free = i;
                break;
            }
        }
        if (free < 0) {
            appendBytes(texts[45]);
            appendBytes(getTableText(cardDefs[card][1]));
            appendBytes(texts[46]);
            closeLine((byte) 0);
            selectEntry(1, 0);
            free = runMenu(18, -1, 20, true);
        }
        if (free >= 0) {
            removeCardFromSlots((byte) free);
            gameState[5][free] = card;
            return true;
        }
        return false;
    }

    public final void removeCardFromSlots(byte slot) {
        gameState[5][slot] = -1;
        for (int i = 0; i < gameState[6].length; i++) {
            if (slot == gameState[6][i]) {
                gameState[6][i] = -1;
            }
        }
    }

    byte[] saveState() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeShort(sceneId);
        stream.writeLong(seed);
        stream.writeByte(gameState[0].length);
        stream.write(gameState[0]);
        stream.writeByte(currentRecord);
        stream.writeShort(experience);
        stream.writeShort(balance);
        for (int i = 1; i < 8; i++) {
            stream.write(gameState[i]);
        }
        stream.write(variables);
        byte[] data = bytes.toByteArray();
        stream.close();
        return data;
    }

    public final void run() {
        try {
            loadResources();
            playIntro();
            boardImage = Image.createImage(boardWidth, boardHeight);
            boardGraphics = boardImage.getGraphics();
            rowBuffer = Image.createImage(boardWidth, 8);
            rowGraphics = rowBuffer.getGraphics();
            phase = 3;
            runMenu(0, 0, menuTexts[0].length, true);
            while (running) {
                System.gc();
                redraw();
                repaint();
                serviceRepaints();
                if (checkTriggers(sceneId)) {
                    addCommand(menuCommand);
                    int command = selectEntry(1, 0);
                    removeCommand(menuCommand);
                    runCommand(command);
                }
            }
        } catch (Exception e) {
            midlet.showError(e.toString());
            e.printStackTrace();
        }
        midlet.destroyApp(true);
    }

    public final void showMessage(short scene, byte[] text) {
        addEntry(scene);
        appendCode(255);
        appendBytes(text);
        closeLine((byte) 0);
    }

    public final void updateCommands(int menu, boolean selectable) {
        if (menu != 20 && menu != 17 && (menu != 0 || layoutLength != 0)) {
            addCommand(backCommand);
        }
        if (selectable) {
            if (menu >= 7 && menu <= 9) {
                addCommand(altMode ? valuesCommand : costCommand);
            }
            if (menu >> 8 == 2 && (menu & 0xff) <= 2 || menu == 15 || menu == 16 || menu == 18) {
                addCommand(infoCommand);
            }
        }
    }

    public final void clearCommands(int menu, boolean selectable) {
        removeCommand(backCommand);
        removeCommand(valuesCommand);
        removeCommand(costCommand);
        removeCommand(infoCommand);
    }

    public final int runMenu(int menu, int action, int count, boolean selectable) {
        int cursor = 0;
        if (menu == 0 && gameState != null) {
            cursor = 4;
        }
        if (menu == 17) {
            cursor = 2;
        }
        int result = 0;
        int shown = -1;
        int drawnScroll = 0;
        int scroll = 0;
        int width = this.boardWidth;
        int height = this.boardHeight;
        int last = 0;
        byte[] heights = new byte[count];
        int active = 1;
        while (active != 0) {
            setViewport(0, 0, width, height);
            fillBoardRect(0, 0, width, height, 16777215);
            byte headerRows = getHeaderRows(menu);
            if (menu >= 7 && menu <= 9) {
                headerRows++;
            }
            int top = 0 + 8 * headerRows;
            int areaHeight = height - 8 * headerRows;
            int visibleRows = areaHeight / 8;
            drawHeader(menu);
            setViewport(0, top, width, areaHeight);
            int visibleCount = 0;
            int totalRows = 0;
            for (int k = 0; k < count; k++) {
                if ((heights[k] = getOptionRows(menu, k)) != 0) {
                    visibleCount++;
                }
                totalRows += heights[k];
            }
            selectable = selectable && totalRows != 0;
            updateCommands(menu, selectable);
            do {
                if (selectable) {
                    if (cursor < shown) {
                        for (; cursor >= 0 && heights[cursor] == 0; cursor--) {}
                    }
                    if (cursor > shown) {
                        for (; cursor < count && heights[cursor] == 0; cursor++) {}
                    }
                    for (; cursor < 0 || cursor < count && heights[cursor] == 0; cursor++) {}
                    for (; cursor >= count || cursor >= 0 && heights[cursor] == 0; cursor--) {}
                }
                if (menu >= 7 && menu <= 9 || menu == 14) {
                    int rowTop = (headerRows - 1) * 8;
                    setViewport(0, 0, width, height);
                    highlight = 0;
                    drawClipped(0, rowTop, width, 8, false);
                    drawHeaderRow(menu, cursor, rowTop);
                    setViewport(0, top, width, areaHeight);
                }
                int delta = drawnScroll - scroll;
                if (delta < 0) {
                    for (int row = headerRows; row < headerRows + visibleRows + delta; row++) {
                        copyRow(row, delta);
                    }
                } else if (delta > 0) {
                    for (int row = headerRows + visibleRows - 1; row >= headerRows + delta; row--) {
                        copyRow(row, delta);
                    }
                }
                drawnScroll = scroll;
                int y = scroll * -8;
                int item = 0;
                for (; y <= 0 && item < count; y += heights[item++] * 8) {}
                if (--item < 0) {
                    item = count;
                } else {
                    y -= heights[item] * 8;
                }
                int first = item;
                if (selectable) {
                    if (first > cursor) {
                        scroll--;
                        continue;
                    }
                    if (first == cursor && y < 0) {
                        scroll += y / 8;
                        continue;
                    }
                }
                for (; item < count && y < areaHeight; item++) {
                    boolean current = selectable && item == cursor;
                    if (heights[item] != 0 && (shown < 0 || selectable && shown != cursor && (item == shown || current) || !selectable)) {
                        highlight = 0;
                        setViewport(0, top, width, areaHeight);
                        drawClipped(0, y, width, 8 * heights[item], current);
                        drawOption(menu, item, y, current);
                    }
                    y += heights[item] * 8;
                    last = item;
                }
                if (selectable) {
                    if (heights[cursor] == 0) {
                        continue;
                    }
                    if (last < cursor) {
                        scroll++;
                        continue;
                    }
                    if (last == cursor && y > areaHeight) {
                        scroll += (y - areaHeight) / 8;
                        continue;
                    }
                }
                shown = cursor;
                repaint();
                serviceRepaints();
                int key = waitKey();
                if (key < 0) {
                    if (key == -2) {
                        int card = menu >> 8 != 2 && menu != 18 && menu != 16 ? cursor : gameState[5][cursor] & 0xff;
                        if (cardDefs[card][0] < cardLabels.length) {
                            clearCommands(menu, selectable);
                            runMenu(0x1500 | card, -1, cardLabels[cardDefs[card][0]].length, false);
                            shown = -1;
                            updateCommands(menu, selectable);
                        }
                        continue;
                    }
                    if (key == -3) {
                        active = 0;
                        shown = -1;
                        result = -1;
                        continue;
                    }
                    if (key == -4) {
                        altMode = !altMode;
                        shown = -1;
                    }
                    continue;
                }
                switch (key) {
                    case UP:
                        if (selectable) {
                            cursor--;
                            break;
                        }
                        if (scroll > 0) {
                            scroll--;
                        }
                        break;
                    case LEFT:
                    case RIGHT:
                        if (menu == 8) {
                            this.flipped = !this.flipped;
                            shown = -1;
                        }
                        break;
                    case DOWN:
                        if (selectable) {
                            cursor++;
                            break;
                        }
                        if (scroll < totalRows - visibleRows) {
                            scroll++;
                        }
                        break;
                    case FIRE:
                        if (selectable && action != -1) {
                            clearCommands(menu, selectable);
                            result = runGameSelect(action, cursor);
                            if (menu == 17 && gameState == null) {
                                menu = 0;
                                result = 0;
                            }
                            active = result >= 0 ? 1 : 0;
                            updateCommands(menu, selectable);
                        } else {
                            active = 0;
                            if (visibleCount == 0) {
                                result = -1;
                            } else {
                                result = cursor;
                            }
                        }
                        shown = -1;
                        break;
                    default:
                        break;
                }
            } while (shown >= 0);
            clearCommands(menu, selectable);
            highlight = 0;
        }
        System.gc();
        return result;
    }

    public final void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public final void drawClipped(int x, int y, int width, int height, boolean selected) {
        int left = viewX + Math.max(x, 0);
        int top = viewY + Math.max(y, 0);
        int clippedWidth = Math.min(viewWidth - x, width);
        int clippedHeight = Math.min(viewHeight - y, height);
        if (height > 0 && width > 0) {
            fillBoardRect(left, top, clippedWidth, clippedHeight, getBackColor(highlight, selected));
        }
    }

    public final void endLine(int end, byte kind) {
        if (lineCount >= lineEnds.length) {
            System.gc();
            short[] grown = new short[lineEnds.length * 2];
            System.arraycopy(lineEnds, 0, grown, 0, lineEnds.length);
            lineEnds = grown;
            System.gc();
        }
        lineEnds[lineCount] = (short) end;
        if (lineCount >= lineAligns.length) {
            System.gc();
            byte[] grown = new byte[lineAligns.length * 2];
            System.arraycopy(lineAligns, 0, grown, 0, lineAligns.length);
            lineAligns = grown;
            System.gc();
        }
        lineAligns[lineCount] = kind;
        lineCount++;
        this.lineStart = end;
        currentLineWidth = 0;
        for (int k = this.lineStart; k < layoutLength; k++) {
            currentLineWidth += getCharWidth(layoutCodes[k]);
        }
    }

    public final void closeLine(byte kind) {
        endLine(layoutLength, kind);
    }

    public final void appendCode(int code) {
        if (code == 254) {
            closeLine((byte) 0);
        } else if (code == 255) {
            addCode((byte) -1);
        } else {
            addCode((byte) code);
        }
    }

    public final int charToCode(char c) {
        if (c >= '0' && c <= '9') {
            return (byte) (c - 48);
        }
        if (c >= 'A' && c <= 'Z') {
            return (byte) (c - 65 + 12);
        }
        if (c >= 'a' && c <= 'z') {
            return (byte) (c - 97 + 41);
        }
        switch (c) {
            case '+':
                return 10;
            case ',':
                return 72;
            case '-':
                return 11;
            case '.':
                return 73;
            case '/':
                return 74;
            case ':':
                return 71;
            case '\u00c4':
                return 38;
            case '\u00d6':
                return 39;
            case '\u00dc':
                return 40;
            case '\u00df':
                return 70;
            case '\u00e4':
                return 67;
            case '\u00f6':
                return 68;
            case '\u00fc':
                return 69;
            default:
                return 255;
        }
    }

    public final byte toLowerLetter(byte code) {
        if ((code - 12 & 0xff) < 29) {
            return (byte) (code + 29);
        }
        return code;
    }

    public final byte toUpperLetter(byte code) {
        if ((code - 41 & 0xff) < 29) {
            return (byte) (code - 29);
        }
        return code;
    }

    public final void appendChar(char c) {
        appendCode(charToCode(c));
    }

    public final void appendBytes(byte[] text) {
        for (int i = 0; i < text.length; i++) {
            appendCode(text[i] & 0xff);
        }
    }

    public final void appendText(byte index) {
        appendBytes(getTableText(index));
    }

    public final int emitPair(int code) {
        int result;
        if (code >= pairBase) {
            int pos = (code - pairBase) * 2;
            emitPair(pairTable[pos++] & 0xff);
            result = emitPair(pairTable[pos] & 0xff);
        } else {
            result = code;
            if (code >= 2) {
                code -= 2;
                if (textMode) {
                    if (code >= 43 && code <= 72) {
                        code -= 29;
                    } else {
                        textMode = false;
                    }
                }
                code -= 2;
                appendCode(code & 0xff);
            } else {
                textMode = true;
            }
        }
        return result;
    }

    public final void decodeText(int chunk, boolean showProgress) {
        midlet.loadChunk(0, chunk);
        textMode = false;
        int pos = -1;
        int bitsLeft = 0;
        byte current = 0;
        int table = 0;
        byte[] data = midlet.chunks[0];
        if (showProgress) {
            clearRow(0);
        }
        int end = midlet.chunkLengths[0];
        int last = end - 1;
        // Huffman decoding of the compressed text chunk
        while (pos < end) {
            if (showProgress) {
                drawProgress(0, pos, last);
            }
            short[] offsets = codeOffsets[table];
            int index = codeValues[table].length - codeLengths[table][0];
            int code = 0;
            int length = 0;
            while (code < offsets[length]) {
                if (--bitsLeft < 0) {
                    pos++;
                    bitsLeft += 8;
                    current = data[pos];
                }
                code = code << 1 | current >> bitsLeft & 1;
                index -= codeLengths[table][++length];
            }
            int symbol = codeValues[table][index + code - offsets[length]] & 0xff;
            if (symbol <= 0) {
                return;
            }
            table = emitPair(symbol);
        }
    }

    public final void appendDigit(int value) {
        addCode((byte) (value % 10));
    }

    public final void appendNumber(int value) {
        if (value < 0) {
            appendChar('-');
            value = -value;
        }
        if (value >= 10) {
            appendNumber(value / 10);
        }
        appendDigit(value);
    }

    public final int getLineStart(int line) {
        return line == 0 ? 0 : Math.abs(lineEnds[line - 1]);
    }

    public final void addEntry(short scene) {
        addCode((byte) (symbolCount + entryCount));
        entryOffsets[entryCount] = (short) lineCount;
        entryValues[entryCount] = scene;
        entryCount++;
    }

    public final void writeDigits(byte[] target, int offset, int value) {
        target[offset + 1] = (byte) (value % 10);
        target[offset] = (byte) (value / 10 % 10);
    }

    public final void appendImage(byte image) {
        Image picture;
        if ((picture = getImage(image)) != null) {
            int rows = (picture.getHeight() - 1) / 8 + 1;
            if (lineCount > 0 && lineEnds[lineCount - 1] != layoutLength) {
                closeLine((byte) 0);
            }
            for (byte part = 0; part < rows; part++) {
                addCode(image);
                addCode(part);
                closeLine((byte) 3);
            }
            return;
        }
    }

    public final int drawLines(int x, int y, byte[] text, int from, int to, int selectedEntry) {
        for (int k = from; k < to; k++) {
            int code = text[k] & 0xff;
            if (code == 255) {
                x += 2;
            } else if (code < symbolCount) {
                x = drawGlyph(x, y, false, code);
            } else {
                x = drawTile(x, y, selectedEntry == code - symbolCount);
            }
        }
        return x;
    }

    public final void drawAligned(int y, byte[] text, int from, int to, byte align, int selectedEntry) {
        int x = 0;
        int gaps = 0;
        int spare = this.boardWidth;
        switch (align) {
            case 2:
                x = (this.boardWidth - measureWidth(text, from, to)) / 2;
            case 0:
                {
                    drawLines(x, y, text, from, to, selectedEntry);
                    break;
                }
            case 1:
                {
                    for (int k = from; k < to; k++) {
                        if (text[k] == -1) {
                            gaps++;
                        } else {
                            spare -= getCharWidth(text[k]);
                        }
                    }
                    int start = from;
                    for (int gap = 0; gap <= gaps; gap++) {
                        int stop;
                        for (stop = start; stop < to && text[stop] != -1; stop++) {}
                        x = drawLines(x, y, text, start, stop, selectedEntry);
                        if (gap < gaps) {
                            x += spare * (gap + 1) / gaps - spare * gap / gaps;
                        }
                        start = stop + 1;
                    }
                    break;
                }
            case 3:
                {
                    byte image = text[from];
                    byte part = text[from + 1];
                    Image picture = getImage(image);
                    boardGraphics.drawImage(picture, (this.boardWidth - picture.getWidth()) / 2, y - part * 8, 20);
                    break;
                }
            default:
                break;
        }
    }

    public final void drawEntry(int y, int line, int selectedEntry, boolean compact) {
        fillBoardRect(0, y, boardWidth, 8, 16777215);
        if (line < lineCount) {
            int start = getLineStart(line);
            short end = lineEnds[line];
            byte kind = lineAligns[line];
            if (kind == 1 && compact) {
                kind = 0;
            }
            drawAligned(y, layoutCodes, start, end, kind, selectedEntry);
        }
    }

    public final int selectEntry(int mode, int topRow) {
        int result = -1;
        int rows = rowCount - topRow;
        int minLine = 0;
        int firstEntry = 0;
        int lastLine = lineCount - 1;
        int lastEntry = entryCount - 1;
        int done = 0;
        int entry = 0;
        int shownEntry = entry;
        int line = 0;
        int shownLine = -1;
        int clamp = 0;
        while (done == 0) {
            if (line != shownLine || clamp != 0) {
                if (clamp != 0) {
                    if (line > entryOffsets[entry]) {
                        line = entryOffsets[entry];
                    }
                    if (line < entryOffsets[entry] - rows + 1) {
                        line = entryOffsets[entry] - rows + 1;
                    }
                    clamp = 0;
                }
                if (shownLine >= 0) {
                    int delta = shownLine - line;
                    if (delta < 0) {
                        for (int row = 0; row < rows + delta; row++) {
                            copyRow(row + topRow, delta);
                        }
                    } else if (delta > 0) {
                        for (int row = rows - 1; row >= delta; row--) {
                            copyRow(row + topRow, delta);
                        }
                    }
                }
                for (int row = 0; row < rows; row++) {
                    if (shownLine < 0 || row + line < shownLine || row + line >= shownLine + rows
                            || entry != shownEntry && (shownEntry >= 0 && row + line == entryOffsets[shownEntry] || row + line == entryOffsets[entry])) {
                        drawEntry((row + topRow) * 8, row + line, entry, mode != 1 || hasFlag(12));
                    }
                }
                shownEntry = entry;
                shownLine = line;
                repaint();
                serviceRepaints();
            }
            if (mode == 3) {
                break;
            }
            int key = waitKey();
            if (mode == 2) {
                if (key == UP && shownEntry > firstEntry && shownLine - 1 <= entryOffsets[shownEntry - 1]) {
                    key = LEFT;
                }
                if (key == DOWN && shownEntry < lastEntry && shownLine + 1 >= entryOffsets[shownEntry + 1] - rows + 1) {
                    key = RIGHT;
                }
            }
            if (key < 0) {
                if (key == -1) {
                    removeCommand(menuCommand);
                    result = runMenu(0, 0, menuTexts[0].length, true);
                    done = ++result < 0 ? 1 : 0;
                    addCommand(menuCommand);
                    shownLine = -1;
                    continue;
                }
                if (key == -3) {
                    result = key;
                    done = 1;
                }
                continue;
            }
            switch (key) {
                case UP:
                    if (shownLine > minLine) {
                        line = shownLine - 1;
                    }
                    continue;
                case LEFT:
                    if (shownEntry > firstEntry) {
                        entry = shownEntry - 1;
                    }
                    clamp = 1;
                    continue;
                case RIGHT:
                    if (shownEntry < lastEntry) {
                        entry = shownEntry + 1;
                    }
                    clamp = 1;
                    continue;
                case DOWN:
                    if (shownLine <= lastLine - rows) {
                        line = shownLine + 1;
                    }
                    continue;
                case FIRE:
                    if (shownEntry >= firstEntry && shownEntry <= lastEntry) {
                        if (line <= entryOffsets[entry] && line > entryOffsets[entry] - rows) {
                            result = entryValues[shownEntry] & 0xffff;
                            done = 1;
                            shownLine = -1;
                            continue;
                        }
                        clamp = 1;
                        continue;
                    }
                    result = -3;
                    done = 1;
                    continue;
                default:
                    continue;
            }
        }
        clearLayout();
        return result;
    }

    public final void clearLayout() {
        layoutLength = 0;
        lineCount = 0;
        entryCount = 0;
        lineStart = 0;
        currentLineWidth = 0;
    }

    public final void appendBlock(byte[] text) {
        redraw();
        drawCentered(0, text);
    }

    public final byte getHeaderRows(int menu) {
        byte rows = 1;
        if (menu >= 7 && menu <= 10 || menu >= 15 && menu <= 16 || menu == 20 || menu == 14) {
            rows++;
        }
        if (menu >> 8 == 2) {
            int item = menu & 0xff;
            if (item <= 2) {
                rows += 2;
            } else if (item == 3) {
                rows++;
            }
        }
        return rows;
    }

    public final void drawHeader(int menu) {
        byte[] title = null;
        int group = menu >> 8;
        int index = menu & 0xff;
        if (group == 0) {
            if (index < labels.length) {
                title = labels[index];
            }
        } else {
            switch (group) {
                case 2:
                    title = menuTexts[group][index];
                    if (index <= 2) {
                        writeCardHeader(headerBuf);
                        byte[] attackLine = concatBytes(new byte[][]{});
                        drawAligned(8, attackLine, 0, attackLine.length, (byte) 1, 0);
                        System.gc();
                        byte[] damageLine = concatBytes(new byte[][]{});
                        drawAligned(16, damageLine, 0, damageLine.length, (byte) 1, 0);
                        System.gc();
                        break;
                    }
                    if (index == 3) {
                        drawText(0, 8, false, this.texts[54], (byte) 0);
                        drawNumber(viewWidth, 8, false, getValue(9), (byte) 5);
                    }
                    break;
                case 21:
                    title = getTableText(cardDefs[index][1]);
                    break;
                default:
                    break;
            }
        }
        if (title != null) {
            highlight = 1;
            drawClipped(0, 0, viewWidth, 8, true);
            drawText(0, 0, true, title, (byte) 2);
            highlight = 0;
        }
        if (menu >= 7 && menu <= 10) {
            drawText(0, 8, false, this.texts[55], (byte) 0);
            drawNumber(viewWidth, 8, false, balance, (byte) 5);
        }
        if (menu >= 15 && menu <= 16) {
            drawText(0, 8, false, this.texts[56], (byte) 0);
            drawNumber(viewWidth, 8, false, readNumber(53), (byte) 5);
        }
        if (menu == 20) {
            drawLabels();
            drawCardRow(8, 0, false);
        }
    }

    public final void drawHeaderRow(int menu, int index, int y) {
        if (menu >= 7 && menu <= 9) {
            if (altMode) {
                drawText(viewWidth, y, false, texts[57], (byte) 5);
            } else {
                if (menu == 7) {
                    if (index < 2) {
                        index += 9;
                    } else {
                        index -= 2;
                    }
                }
                if (menu == 8) {
                    drawText(viewWidth - 12, y, !flipped, texts[58], (byte) 5);
                    drawText(viewWidth, y, flipped, texts[59], (byte) 5);
                    index += 11;
                }
                if (menu == 9) {
                    drawText(viewWidth, y, false, texts[60], (byte) 5);
                    index += 24;
                }
                drawText(drawNumber(0, y, false, getPrice(index), (byte) 0) + 2, y, false, texts[57], (byte) 0);
            }
        }
        if (menu == 14) {
            byte[] stamp = new byte[17];
            if (midlet.sortKeys[index] > 0L) {
                date.setTime(midlet.sortKeys[index]);
                calendar.setTime(date);
                writeDigits(stamp, 0, calendar.get(Calendar.DAY_OF_MONTH));
                stamp[2] = (byte) charToCode('-');
                writeDigits(stamp, 3, calendar.get(Calendar.MONTH) + 1);
                stamp[5] = stamp[2];
                writeDigits(stamp, 6, calendar.get(Calendar.YEAR));
                stamp[8] = (byte) charToCode(' ');
                writeDigits(stamp, 9, calendar.get(Calendar.HOUR_OF_DAY));
                stamp[11] = (byte) charToCode(':');
                writeDigits(stamp, 12, calendar.get(Calendar.MINUTE));
                stamp[14] = stamp[11];
                writeDigits(stamp, 15, calendar.get(Calendar.SECOND));
                drawText(0, y, false, stamp, (byte) 2);
            }
        }
    }

    public final byte getOptionRows(int menu, int index) {
        byte rows = 0;
        int group = menu >> 8;
        int item = menu & 0xff;
        if (group == 0) {
            switch (item) {
                case 0:
                    if (index == 2) {
                        return rows;
                    }
                case 17:
                    if (item == 17 && index == 4 || gameState == null && index >= 2 && index <= 6) {
                        return rows;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 13:
                case 18:
                case 20:
                    break;
                case 10:
                    return (byte) (drawSlot(index, 0, false, false) + 1);
                case 11:
                    if (index == 0) {
                        byte[][] parts = {};
                        return (byte) (countLines(viewWidth, concatBytes(parts)) + 1);
                    }
                    if (--index < 3) {
                        byte[] card = getSlotCard((byte) index);
                        if (card != null) {
                            byte[][] parts = {};
                            rows = countLines(viewWidth, concatBytes(parts));
                        }
                        if (index == 2) {
                            rows++;
                        }
                        return rows;
                    }
                    index -= 3;
                    if (index < 4) {
                        rows = 1;
                        if (index == 2) {
                            rows++;
                        }
                        return rows;
                    }
                    index -= 4;
                    if (index == 0) {
                        rows = 1;
                    }
                    return rows;
                case 12:
                    return countLines(viewWidth, getRecordName(index, true));
                case 14:
                    if (midlet.sortKeys[index] > 0L) {
                        rows = 1;
                    }
                    return rows;
                case 15:
                    if (getBit(cardFlags, index)) {
                        rows = 1;
                    }
                    return rows;
                case 16:
                    if (gameState[5][index] != -1) {
                        rows = 1;
                    }
                    return rows;
                case 19:
                    if (index > 0 && cardRecords[index * 12 + 1] >= 0) {
                        rows = 1;
                    }
                    return rows;
                default:
                    return rows;
            }
            rows++;
        } else {
            switch (group) {
                case 2:
                    if (item < 4) {
                        byte[] card = getSlotRecord((byte) index);
                        if (card != null && card[0] == item) {
                            break;
                        }
                        return rows;
                    }
                    if (variables[flagTexts[index * 2]] == 0) {
                        return rows;
                    }
                    break;
                case 21:
                    break;
                default:
                    return rows;
            }
            rows = 1;
        }
        return rows;
    }

    public final void drawOption(int menu, int index, int y, boolean selected) {
        int group = menu >> 8;
        int item = menu & 0xff;
        if (group == 0) {
            switch (menu) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                    break;
                case 6:
                    {
                        drawGlyph(viewX + 2, viewY + y, selected, 10 + ((hasFlag(11 + index) ? 0 : 1) + index & 1));
                        drawText(8, y, selected, menuTexts[menu][index], (byte) 0);
                        return;
                    }
                case 7:
                    {
                        if (index < 2) {
                            index += 9;
                        } else {
                            index -= 2;
                        }
                        int value;
                        if (altMode) {
                            value = getPrice(index);
                            if (value > balance) {
                                highlight = 2;
                            }
                            if (value < 0) {
                                return;
                            }
                        } else {
                            value = getValue(index);
                            if (gameState[3][index] > 0) {
                                highlight = 1;
                            }
                            if (gameState[3][index] < 0) {
                                highlight = 2;
                            }
                        }
                        int right = drawNumber(viewWidth, y, selected, value, (byte) 5);
                        highlight = 0;
                        setViewport(viewX, viewY, right, viewHeight);
                        drawText(0, y, selected, getTableText((byte) index), (byte) 0);
                        return;
                    }
                case 8:
                    {
                        int stat = index + 11;
                        int value;
                        if (altMode) {
                            value = getPrice(stat);
                            if (value > balance) {
                                highlight = 2;
                            }
                            if (value < 0) {
                                return;
                            }
                        } else {
                            value = getValue(stat);
                            if (gameState[3][stat] > 0) {
                                highlight = 1;
                            }
                            if (gameState[3][stat] < 0) {
                                highlight = 2;
                            }
                        }
                        int right = viewWidth;
                        if (altMode) {
                            if (value >= 0) {
                                right = drawNumber(viewWidth, y, selected, value, (byte) 5);
                            }
                        } else if (index < 12) {
                            right = drawNumber(viewWidth - 12, y, selected, extractHigh(value), (byte) 5);
                            drawNumber(viewWidth, y, selected, extractLow(value), (byte) 5);
                        } else {
                            right = drawNumber(viewWidth - 12, y, selected, value, (byte) 5);
                        }
                        highlight = 0;
                        setViewport(viewX, viewY, right, viewHeight);
                        drawText(0, y, selected, getTableText((byte) stat), (byte) 0);
                        return;
                    }
                case 9:
                    {
                        index += 24;
                        int value;
                        if (altMode) {
                            value = getPrice(index);
                            if (value > balance) {
                                highlight = 2;
                            }
                            if (value < 0) {
                                return;
                            }
                        } else {
                            value = getValue(index);
                            if (gameState[3][index] > 0) {
                                highlight = 1;
                            }
                            if (gameState[3][index] < 0) {
                                highlight = 2;
                            }
                        }
                        int right = viewWidth;
                        if (!altMode || value >= 0) {
                            right = drawNumber(viewWidth, y, selected, value, (byte) 5);
                        }
                        highlight = 0;
                        setViewport(viewX, viewY, right, viewHeight);
                        drawText(0, y, selected, getTableText((byte) index), (byte) 0);
                        return;
                    }
                case 10:
                    {
                        drawText(0, y, selected, getTableText(itemInfo[index * 7]), (byte) 0);
                        if (!hasFlag(0 + index)) {
                            short cost = getItemCost(index);
                            drawNumber(viewWidth, y, selected, cost, (byte) 5);
                        }
                        drawSlot(index, y + 8, true, selected);
                        return;
                    }
                case 11:
                    if (index == 0) {
                        drawText(0, y, selected, concatBytes(new byte[][]{}), (byte) 4);
                        return;
                    }
                    if (--index < 3) {
                        byte[] card = getSlotCard((byte) index);
                        if (card != null) {
                            drawText(0, y, selected, concatBytes(new byte[][]{}), (byte) 4);
                        }
                        return;
                    }
                    index -= 3;
                    if (index < 4) {
                        int stat = 48 + index;
                        drawText(0, y, selected, getTableText((byte) stat), (byte) 0);
                        if (gameState[3][stat] > 0) {
                            highlight = 1;
                        }
                        if (gameState[3][stat] < 0) {
                            highlight = 2;
                        }
                        drawNumber(viewWidth, y, selected, getValue(stat), (byte) 5);
                        return;
                    }
                    index -= 4;
                    if (index == 0) {
                        drawText(0, y, selected, this.texts[55], (byte) 0);
                        drawNumber(viewWidth, y, selected, experience, (byte) 5);
                    }
                    return;
                case 12:
                    {
                        drawText(0, y, selected, getRecordName(index, true), (byte) 4);
                        return;
                    }
                case 13:
                    {
                        int stat = index + 52;
                        drawText(0, y, selected, getTableText((byte) stat), (byte) 0);
                        drawNumber(viewWidth, y, selected, getValue(stat) & 0xff, (byte) 5);
                        return;
                    }
                case 14:
                    {
                        drawText(0, y, selected, getTableText(slotNameIds[midlet.sortOrder[index]]), (byte) 2);
                        return;
                    }
                case 16:
                    index = gameState[5][index];
                case 15:
                    {
                        int price = calcPrice(index, menu == 15 ? buyPercent : sellPercent);
                        if (menu == 15 && price > readNumber(53)) {
                            highlight = 2;
                        }
                        drawText(0, y, selected, getTableText(cardDefs[index][1]), (byte) 0);
                        drawNumber(viewWidth, y, selected, price, (byte) 5);
                        return;
                    }
                case 17:
                    menu = 0;
                    break;
                case 18:
                    {
                        drawText(0, y, selected, getTableText(cardDefs[gameState[5][index]][1]), (byte) 0);
                        return;
                    }
                case 19:
                    {
                        drawText(0, y, selected, getTableText(cardDefs[cardRecords[index * 12 + 1]][1]), (byte) 0);
                        return;
                    }
                case 20:
                    drawCardRow(y, order[index], selected);
                    return;
                default:
                    return;
            }
            drawText(0, y, selected, menuTexts[menu][index], (byte) 2);
        } else {
            switch (group) {
                case 2:
                    if (item < 4) {
                        byte[] card = getSlotRecord((byte) index);
                        if (card != null && card[0] == item) {
                            if (item <= 2) {
                                drawGlyph(viewX + 2, viewY + y, selected, index == gameState[6][item] ? 10 : 11);
                            }
                            drawText(item <= 2 ? 8 : 0, y, selected, getTableText(card[1]), (byte) 0);
                        }
                        break;
                    }
                    if (variables[flagTexts[index * 2]] != 0) {
                        drawText(0, y, selected, getTableText(flagTexts[index * 2 + 1]), (byte) 0);
                    }
                    break;
                case 21:
                    {
                        byte[] card = cardDefs[item];
                        byte type = card[0];
                        byte[] label = cardLabels[type][index];
                        if (label != null) {
                            drawText(0, y, selected, label, (byte) 0);
                        }
                        if (type == 0) {
                            if (index == 0) {
                                byte[][] parts = {};
                                drawText(viewWidth, y, selected, concatBytes(parts), (byte) 5);
                            } else if (index == 1) {
                                byte[][] parts = {};
                                drawText(viewWidth, y, selected, concatBytes(parts), (byte) 5);
                            } else if (label != null) {
                                drawNumber(viewWidth, y, selected, card[3 + index], (byte) 5);
                            } else {
                                drawText(0, y, selected, getTableText(card[8]), (byte) 2);
                            }
                            System.gc();
                            break;
                        }
                        drawNumber(viewWidth, y, selected, card[2 + index], (byte) 5);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    public final byte[] toDigits(int value) {
        int negative = value < 0 ? 1 : 0;
        int length = 0;
        if (negative != 0) {
            length++;
            value = -value;
        }
        int rest = value;
        do {
            length++;
            rest /= 10;
        } while (rest != 0);
        byte[] digits = new byte[length];
        do {
            length--;
            digits[length] = (byte) (value % 10);
            value /= 10;
        } while (value != 0);
        if (negative != 0) {
            length--;
            digits[length] = (byte) charToCode('-');
        }
        return digits;
    }

    public final int drawNumber(int x, int y, boolean selected, int value, byte align) {
        int result = x;
        if (y >= 0 && y < viewHeight) {
            result = drawText(x, y, selected, toDigits(value), align);
            System.gc();
        }
        return result;
    }

    public final byte[] concatBytes(byte[][] parts) {
        int total = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                total += parts[i].length;
            }
        }
        byte[] result = new byte[total];
        int pos = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                System.arraycopy(parts[i], 0, result, pos, parts[i].length);
                pos += parts[i].length;
            }
        }
        return result;
    }

    public final byte countLines(int width, byte[] text) {
        byte lines = 1;
        int start = 0;
        int length = text.length;
        int lineWidth = 0;
        int pos = start;
        int lastBreak = start - 1;
        while (pos < length) {
            byte code = text[pos];
            if (code < 0) {
                lastBreak = pos;
            }
            lineWidth += getCharWidth(code);
            if (lineWidth > width) {
                if (lastBreak >= start) {
                    pos = lastBreak;
                    start = pos + 1;
                }
                lineWidth = 0;
                lines++;
                continue;
            }
            pos++;
        }
        return lines;
    }

    public final int drawText(int x, int y, boolean selected, byte[] text, byte align) {
        int start = 0;
        int end = text.length;
        int left = x;
        int result = x;
        while (start < text.length) {
            int width = measureWidth(text, start, end);
            if (align == 4) {
                if (measureWidth(text, start, end) > viewWidth) {
                    do {
                        if (end <= start) {
                            break;
                        }
                        end--;
                    } while (text[end] >= 0);
                }
                if (end == start) {
                    end = text.length;
                    for (; width > viewWidth; width -= getCharWidth(text[end])) {
                        end--;
                    }
                } else {
                    width = measureWidth(text, start, end);
                }
            } else if (align == 0) {
                width += x;
                for (; width > viewWidth && end > 0; end--, width -= getCharWidth(text[end])) {}
            }
            if (y >= 0 && y < viewHeight) {
                if (align == 2) {
                    left = (viewWidth - width) / 2;
                }
                if (align == 5) {
                    left = x - width;
                }
                result = drawRun(viewX + left, viewY + y, selected, text, start, end);
                if (align == 5) {
                    result = left;
                }
            }
            y += 8;
            start = end;
            end = text.length;
            if (align == 0) {
                start = end;
            }
        }
        return result;
    }

    public final void runCommand(int offset) throws Exception {
        scriptStream.reset();
        scriptStream.skip(offset);
        int flag = -1;
        int available = scriptStream.available();
        int op = scriptStream.read();
        if ((op & 0x20) != 0) {
            op &= 0x1f;
            flag = scriptStream.read();
        }
        switch (op) {
            case 2:
                sceneId = scriptStream.readShort();
                break;
            case 4:
                performCheck(scriptStream.readByte(), (byte) readOpcodeValue(), scriptStream.readShort(), scriptStream.readShort());
                break;
            case 5:
                runCombat(offset + (available - scriptStream.available()));
                break;
            case 7:
                sceneId = savedScene;
                break;
            case 15:
                {
                    runGameSelect(0, 5);
                    break;
                }
            case 19:
                {
                    runMenu(17, 17, menuTexts[0].length, true);
                    break;
                }
            case 20:
                {
                    readOpcodeValue();
                    scriptStream.skip(3L);
                    readOpcodeValue();
                    sceneId = scriptStream.readShort();
                    break;
                }
            case 22:
                {
                    buyPercent = readOpcodeValue();
                    sellPercent = readOpcodeValue();
                    short next = scriptStream.readShort();
                    scriptStream.read(cardFlags);
                    runMenu(3, 3, menuTexts[3].length, true);
                    sceneId = next;
                    break;
                }
            default:
                break;
        }
        if (flag >= 0) {
            setBit(gameState[7], flag, true);
        }
    }

    public final int runGameSelect(int menu, int index) {
        switch (menu) {
            case 0:
            case 17:
                switch (index) {
                    case 0:
                    case 1:
                        {
                            byte[][] savedState = this.gameState;
                            short savedExperience = this.experience;
                            short savedBalance = this.balance;
                            byte savedRecord = this.currentRecord;
                            if (index == 0 ? createHero() : loadGame()) {
                                midlet.deleteSaves();
                                for (int k = 0; k < variables.length; k++) {
                                    variables[k] = 0;
                                }
                                sceneId = 0;
                                return -2;
                            }
                            this.gameState = savedState;
                            this.experience = savedExperience;
                            this.balance = savedBalance;
                            this.currentRecord = savedRecord;
                            System.gc();
                            break;
                        }
                    case 2:
                        showSavePrompt();
                        if (midlet.uploadHero(this.gameState)) {
                            clearLayout();
                            this.gameState = null;
                            midlet.deleteSaves();
                            closeLine((byte) 0);
                            appendBytes(this.texts[63]);
                            closeLine((byte) 2);
                            selectEntry(1, 0);
                            return -2;
                        }
                        break;
                    case 3:
                        {
                            runMenu(1, 1, menuTexts[1].length, true);
                            return 0;
                        }
                    case 4:
                        return -1;
                    case 5:
                        return midlet.loadBestSlot() ? -2 : 0;
                    case 6:
                        {
                            runMenu(6, 6, menuTexts[6].length, true);
                            break;
                        }
                    case 7:
                        running = false;
                        return -2;
                    default:
                        break;
                }
                break;
            case 1:
                altMode = false;
                flipped = false;
                switch (index) {
                    case 0:
                        {
                            runMenu(11, -1, 9, false);
                            break;
                        }
                    case 1:
                        {
                            runMenu(7, 7, 10, true);
                            break;
                        }
                    case 2:
                        {
                            runMenu(8, 8, 13, true);
                            break;
                        }
                    case 3:
                        {
                            runMenu(9, 9, 24, true);
                            break;
                        }
                    case 4:
                        {
                            runMenu(10, 10, 9, true);
                            break;
                        }
                    case 5:
                        {
                            runMenu(2, 2, 5, true);
                            break;
                        }
                    case 6:
                        {
                            runMenu(13, -1, 4, false);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 2:
                {
                    runMenu(0x200 | index, 0x200 | index, index < 4 ? 20 : flagTexts.length / 2, index != 4);
                    break;
                }
            case 3:
                {
                    if (index == 0) {
                        runMenu(15, 15, cardDefs.length, true);
                        break;
                    }
                    runMenu(16, 16, this.gameState[5].length, true);
                    break;
                }
            case 6:
                setFlag(11 + index, !hasFlag(11 + index));
                break;
            case 9:
                index += 13;
            case 8:
                index += 11;
                if (flipped) {
                    index += 48;
                }
            case 7:
                if (index < 2) {
                    index += 9;
                } else if (index < 11) {
                    index -= 2;
                }
                buyUpgrade(index);
                break;
            case 10:
                index += 96;
                buyUpgrade(index);
                break;
            case 15:
                {
                    int price = calcPrice(index, buyPercent);
                    if (price <= readNumber(53) && addCardToSlot((byte) index)) {
                        addMoney(1, -price);
                    }
                    break;
                }
            case 16:
                addMoney(1, calcPrice(this.gameState[5][index], sellPercent));
                removeCardFromSlots((byte) index);
                break;
            case 19:
                if (addCardToSlot(cardRecords[index * 12 + 1])) {
                    cardRecords[index * 12 + 1] = -1;
                }
                break;
            default:
                break;
        }
        int item = menu & 0xff;
        switch (menu >> 8) {
            case 2:
                switch (item) {
                    case 0:
                    case 1:
                    case 2:
                        this.gameState[6][item] = index == this.gameState[6][item] ? (byte) -1 : (byte) index;
                        return 0;
                    case 3:
                        {
                            int before = getValue(9);
                            addStat(0, 9, cardDefs[this.gameState[5][index]][2]);
                            if (before != getValue(9)) {
                                this.gameState[5][index] = -1;
                            }
                            return 0;
                        }
                    default:
                        return 0;
                }
            default:
                break;
        }
        return 0;
    }

    public final void showNotify() {
        synchronized (midlet) {
            midlet.notify();
        }
    }

    public final void initState() {
        gameState = new byte[8][];
        gameState[0] = null;
        gameState[1] = new byte[4];
        gameState[2] = newBitArray(flagCount);
        gameState[7] = newBitArray(eventCount);
        gameState[3] = new byte[56];
        gameState[4] = new byte[56];
        gameState[5] = new byte[20];
        for (int i = 0; i < gameState[5].length; i++) {
            gameState[5][i] = -1;
        }
        gameState[6] = new byte[3];
        for (int i = 0; i < gameState[6].length; i++) {
            gameState[6][i] = -1;
        }
    }

    public final void playIntro() {
        phase = 0;
        repaint();
        for (int i = 0; i < pageCount; i++) {
            if (i > 0) {
                pause(false);
            }
            splashImage = null;
            splashImage = getImage(i);
            phase = 1;
            repaint();
            serviceRepaints();
        }
        while (waitKey() != FIRE) {}
        cachedImage = null;
        splashImage = null;
        System.gc();
    }

    public final void setProgress(int percent) {
        progressWidth = percent * screenWidth / 100;
        repaint(0, 0, screenWidth, 8);
        serviceRepaints();
    }

    public void loadResources() throws Exception {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.dat"));
        System.gc();
        short chunkLimit = stream.readShort();
        for (int i = 0; i < 3; i++) {
            midlet.chunkFileStarts[i] = new short[stream.read()];
            midlet.chunkSizeTable[i] = new short[stream.readUnsignedShort()];
            int size = 0;
            int largest = 0;
            int start = 0;
            for (int k = 0; k < midlet.chunkSizeTable[i].length; k++) {
                int length = stream.readUnsignedShort();
                if (length > largest) {
                    largest = length;
                }
                size += length;
                if (k == 0 || size > chunkLimit) {
                    size = length;
                    midlet.chunkFileStarts[i][start++] = (short) k;
                }
                midlet.chunkSizeTable[i][k] = (short) size;
            }
            midlet.chunks[i] = new byte[i < 2 ? largest : size];
        }
        pageCount = stream.readByte();
        phase = 2;
        setProgress(0);
        variables = new byte[stream.read()];
        flagTexts = new byte[stream.read() * 2];
        stream.readFully(flagTexts);
        midlet.heroCount = stream.read();
        slotNameIds = new byte[midlet.heroCount];
        stream.readFully(slotNameIds);
        flagCount = stream.read();
        eventCount = stream.read();
        setProgress(10);
        int recordCount = stream.read();
        records = new byte[recordCount * 72];
        this.recordIndex = new byte[recordCount * 2];
        for (int i = 0; i < recordCount; i++) {
            stream.readFully(this.recordIndex, i * 2, 2);
            stream.readFully(records, i * 72, 72);
        }
        cardTable = new byte[stream.read() * 7];
        stream.readFully(cardTable);
        cardDefs = new byte[stream.read()][];
        cardValues = new short[cardDefs.length];
        byte[] sizes = {9, 4, 5, 3};
        for (int i = 0; i < cardDefs.length; i++) {
            byte type = stream.readByte();
            cardValues[i] = stream.readShort();
            byte size = sizes[type];
            cardDefs[i] = new byte[size];
            cardDefs[i][0] = type;
            stream.readFully(cardDefs[i], 1, size - 1);
        }
        stream.readFully(itemInfo);
        midlet.recordSize = 18 + (flagCount - 1) / 8 + 1 + (eventCount - 1) / 8 + 1 + 112 + 20 + 3 + variables.length;
        resources = stream;
        textTable = readTexts();
        resources = null;
        startPage = stream.readByte();
        setProgress(20);
        symbolCount = stream.readByte();
        fontData = new byte[symbolCount];
        glyphX = new byte[symbolCount];
        glyphY = new byte[symbolCount];
        stream.readFully(fontData);
        int sheetWidth = 128;
        int sheetHeight = 0;
        int glyph = 0;
        // lay the glyphs out in rows of a 128 pixel wide sheet
        while (glyph < symbolCount) {
            for (int x = 0; glyph < symbolCount && x + fontData[glyph] < sheetWidth; x += fontData[glyph++] + 1) {
                glyphX[glyph] = (byte) x;
                glyphY[glyph] = (byte) sheetHeight;
            }
            sheetHeight += 8;
        }
        glyphSheets = new Image[8];
        Graphics[] layers = new Graphics[glyphSheets.length];
        for (int k = 0; k < layers.length; k++) {
            glyphSheets[k] = Image.createImage(sheetWidth, sheetHeight);
            layers[k] = glyphSheets[k].getGraphics();
            layers[k].setColor(getBackColor(k >> 1, (k & 1) != 0));
            layers[k].fillRect(0, 0, sheetWidth, sheetHeight);
            layers[k].setColor(getForeColor(k >> 1, (k & 1) != 0));
        }
        int bits = 0;
        int bitBuffer = 0;
        for (int g = 0; g < symbolCount; g++) {
            byte left = glyphX[g];
            byte top = glyphY[g];
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < fontData[g]; col++) {
                    if (--bits < 0) {
                        bitBuffer = stream.read();
                        bits += 8;
                    }
                    if ((bitBuffer >> bits & 1) != 0) {
                        for (int k = 0; k < layers.length; k++) {
                            layers[k].drawLine(left + col, top + row, left + col, top + row);
                        }
                    }
                }
            }
        }
        System.gc();
        setProgress(30);
        int tileBits = 0;
        int tileBuffer = 0;
        Graphics tile = tileImage.getGraphics();
        tile.setColor(16777215);
        tile.fillRect(0, 0, 16, 8);
        tile.setColor(0);
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 16; col++) {
                if (--tileBits < 0) {
                    tileBuffer = stream.read();
                    tileBits += 8;
                }
                if ((tileBuffer >> tileBits & 1) != 0) {
                    tile.drawLine(col, row, col, row);
                }
            }
        }
        setProgress(40);
        System.gc();
        pairBase = symbolCount + 2 + 2;
        pairTable = new byte[(256 - pairBase) * 2];
        stream.readFully(pairTable);
        codeValues = new byte[pairBase][];
        codeLengths = new byte[pairBase][];
        codeOffsets = new short[pairBase][];
        for (int table = 0; table < pairBase; table++) {
            int maxLength = stream.read();
            if (maxLength < 255) {
                codeLengths[table] = new byte[maxLength + 1];
                codeOffsets[table] = new short[maxLength + 1];
                int total = 0;
                for (int len = maxLength; len >= 0; len--) {
                    total += (codeLengths[table][len] = (byte) stream.read()) & 0xff;
                }
                codeValues[table] = new byte[total];
                int pos = 0;
                short firstCode = 0;
                for (int len = maxLength; len >= 0; len--) {
                    codeOffsets[table][len] = firstCode;
                    stream.readFully(codeValues[table], pos, codeLengths[table][len] & 0xff);
                    pos += codeLengths[table][len] & 0xff;
                    firstCode = (short) ((codeOffsets[table][len] + codeLengths[table][len]) / 2);
                }
            }
        }
        System.gc();
        System.gc();
        setProgress(50);
        stream.readFully(talentAttributes);
        stream.readFully(burdenModifiers);
        stream.readFully(skillGroups);
        for (int k = 0; k < priceTable.length; k++) {
            priceTable[k] = stream.readShort();
        }
        constants = new byte[stream.read()];
        stream.readFully(constants);
        stream.close();
        System.gc();
        setProgress(60);
        cardFlags = newBitArray(cardDefs.length);
        System.gc();
        this.rowCount = (this.screenHeight - 14) / 8;
        boardWidth = this.screenWidth - 14;
        boardHeight = this.rowCount * 8;
        backImage = getImage(pageCount);
        setProgress(70);
        screenImage = Image.createImage(this.screenWidth, this.screenHeight);
        screenGraphics = screenImage.getGraphics();
        int frame = pageCount + 1;
        Image topLeft = getImage(frame);
        Image topRight = getImage(frame + 3);
        Image bottomLeft = getImage(frame + 7);
        Image bottomRight = getImage(frame + 6);
        int left = 0;
        int width = this.screenWidth;
        int innerLeft = topLeft.getWidth();
        int innerRight = width - topRight.getWidth();
        int top = 0;
        int height = this.screenHeight;
        int innerTop = topLeft.getHeight();
        int innerBottom = height - bottomLeft.getHeight();
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(0, 0, width, height);
        screenGraphics.fillRect(0, 0, width, height);
        screenGraphics.drawImage(topLeft, left, top, 20);
        screenGraphics.drawImage(topRight, width, top, 24);
        screenGraphics.drawImage(bottomLeft, left, height, 36);
        screenGraphics.drawImage(bottomRight, width, height, 40);
        Image sideEdge = getImage(frame + 4);
        Image sideFill = getImage(frame + 5);
        int edgeHeight = sideEdge.getHeight();
        int fillHeight = sideFill.getHeight();
        int fillRows = (innerBottom - innerTop) / fillHeight;
        int fillTop = (innerTop + innerBottom - fillRows * fillHeight) / 2;
        int fillBottom = fillTop + fillRows * fillHeight;
        for (int y = innerTop; y < fillTop; y += edgeHeight) {
            screenGraphics.drawImage(sideEdge, left, y, 20);
            screenGraphics.drawImage(sideEdge, width, y, 24);
        }
        for (int y = innerBottom; y >= fillBottom; y -= edgeHeight) {
            screenGraphics.drawImage(sideEdge, left, y, 36);
            screenGraphics.drawImage(sideEdge, width, y, 40);
        }
        for (int y = fillTop; y < fillBottom; y += fillHeight) {
            screenGraphics.drawImage(sideFill, left, y, 20);
            screenGraphics.drawImage(sideFill, width, y, 24);
        }
        Image topEdge = getImage(frame + 1);
        Image topFill = getImage(frame + 2);
        int edgeWidth = topEdge.getWidth();
        int fillWidth = topFill.getWidth();
        int fillColumns = (innerRight - innerLeft) / fillWidth;
        int fillLeft = (innerLeft + innerRight - fillColumns * fillWidth) / 2;
        int fillRight = fillLeft + fillColumns * fillWidth;
        for (int x = innerLeft; x < fillLeft; x += edgeWidth) {
            screenGraphics.drawImage(topEdge, x, top, 20);
            screenGraphics.drawImage(topEdge, x, height, 36);
        }
        for (int x = innerRight; x >= fillRight; x -= edgeWidth) {
            screenGraphics.drawImage(topEdge, x, top, 24);
            screenGraphics.drawImage(topEdge, x, height, 40);
        }
        for (int x = fillLeft; x < fillRight; x += fillWidth) {
            screenGraphics.drawImage(topFill, x, top, 20);
            screenGraphics.drawImage(topFill, x, height, 36);
        }
        setProgress(80);
        labelX = boardWidth - 12;
        valueX = boardWidth - 8;
        int spacing = 12;
        rowY = new int[4];
        for (int k = 0; k < rowY.length; k++) {
            rowY[k] = boardWidth + 2 - (4 - k) * spacing;
        }
        lastKey = 0;
        InputStream script = getClass().getResourceAsStream("/script.dat");
        scriptLength = midlet.chunks[2].length;
        new DataInputStream(script).readFully(midlet.chunks[2], 0, scriptLength);
        script.close();
        System.gc();
        scriptStream = new DataInputStream(new ByteArrayInputStream(midlet.chunks[2]));
        System.gc();
        setProgress(90);
        midlet.restoreAutosave();
        setCommandListener(this);
        setProgress(100);
    }

    public final boolean hasFlag(int index) {
        return gameState == null ? false : getBit(gameState[1], (3 - index / 8) * 8 + index % 8);
    }

    public final void setFlag(int index, boolean value) {
        setBit(gameState[1], (3 - index / 8) * 8 + index % 8, value);
    }

    public final boolean getBit(byte[] bits, int index) {
        return (bits[index / 8] >> index % 8 & 1) == 1;
    }

    public final void setBit(byte[] bits, int index, boolean value) {
        int mask = 1 << index % 8;
        int pos = index / 8;
        if (value) {
            bits[pos] |= mask;
        } else {
            bits[pos] &= ~mask;
        }
    }

    public boolean runScene(int scene, int mode) throws Exception {
        System.gc();
        int skip = 0;
        int start = midlet.getChunkOffset(2, scene);
        int length = midlet.chunkSizeTable[2][scene] - start;
        scriptStream.reset();
        scriptStream.skip(start);
        int available = scriptStream.available();
        if (mode != 0) {
            triggerCount = scriptStream.read() * 3;
            for (int k = 0; k < triggerCount; k++) {
                triggers[k] = scriptStream.readShort();
            }
        } else {
            clearRow(0);
            scriptStream.skip(scriptStream.read() * 6);
        }
        int pos;
        while ((pos = available - scriptStream.available()) < length) {
            short offset = (short) (start + pos);
            drawProgress(mode, pos, length);
            int op = scriptStream.read();
            int conditional = 0;
            if ((op & 0x20) != 0) {
                op &= 0x1f;
                int flag = scriptStream.read();
                if (getBit(gameState[7], flag)) {
                    skip++;
                    conditional = 1;
                }
            }
            switch (op) {
                case 0:
                    {
                        int text = scriptStream.readUnsignedShort();
                        if (skip == 0) {
                            decodeText(text, mode != 0);
                        }
                        break;
                    }
                case 1:
                    {
                        int maleText = scriptStream.readUnsignedShort();
                        int femaleText = scriptStream.readUnsignedShort();
                        if (skip == 0) {
                            decodeText(hasFlag(9) ? maleText : femaleText, mode != 0);
                        }
                        break;
                    }
                case 2:
                    {
                        scriptStream.skip(2L);
                    }
                case 15:
                case 19:
                    if (skip == 0) {
                        addEntry(offset);
                    }
                    break;
                case 3:
                    {
                        int image = scriptStream.read();
                        if (skip == 0) {
                            appendImage((byte) (startPage + image));
                        }
                        break;
                    }
                case 4:
                    {
                        if (skip == 0) {
                            addEntry(offset);
                        }
                        scriptStream.skip(1L);
                        readOpcodeValue();
                        scriptStream.skip(4L);
                        break;
                    }
                case 5:
                    {
                        if (skip == 0) {
                            addEntry(offset);
                        }
                        scriptStream.skip(scriptStream.read() * 2);
                        scriptStream.skip(7L);
                        if (scriptStream.readShort() >= 0) {
                            readOpcodeValue();
                        }
                        break;
                    }
                case 6:
                    {
                        int variable = scriptStream.read();
                        int value = readOpcodeValue();
                        if (skip == 0) {
                            setVariable(variable, (byte) value);
                        }
                        break;
                    }
                case 7:
                    {
                        int target = scriptStream.read();
                        int value = readOpcodeValue();
                        if (skip == 0) {
                            int layer = target & 1;
                            int index = target >> 1;
                            if (index >= 52 && index < 56 && readNumber(index) + value < 0) {
                                appendBytes(this.texts[66]);
                                addEntry(offset);
                                skip++;
                            } else {
                                addStat(layer, index, value);
                            }
                            if (getValue(9) < 5) {
                                appendBytes(messages[2]);
                                addEntry(offset);
                                return false;
                            }
                        }
                        break;
                    }
                case 8:
                    if (readOpcodeValue() != 0 && skip <= 0) {
                        break;
                    }
                    skip++;
                    break;
                case 9:
                    if (skip <= 1) {
                        skip ^= 1;
                    }
                    break;
                case 10:
                    if (skip > 0) {
                        skip--;
                    }
                    break;
                case 11:
                    {
                        int value = readOpcodeValue();
                        if (skip == 0) {
                            appendNumber(value);
                        }
                        break;
                    }
                case 12:
                    {
                        short amount = scriptStream.readShort();
                        if (skip == 0) {
                            addExperience(amount);
                        }
                        break;
                    }
                case 14:
                    {
                        int event = scriptStream.read();
                        if (skip == 0) {
                            drawCentered(16, getTableText(slotNameIds[event]));
                            repaint(7, 23, boardWidth, 8);
                            midlet.saveSlot(event);
                        }
                        break;
                    }
                case 20:
                    {
                        int amount = readOpcodeValue();
                        int negate = scriptStream.read();
                        if (skip == 0) {
                            if (negate != 0) {
                                amount = -amount;
                            }
                            int before = getValue(9);
                            addStat(0, 9, amount);
                            lastDelta = Math.abs(getValue(9) - before);
                            appendNumber(lastDelta);
                        }
                        int text = scriptStream.readUnsignedShort();
                        if (skip == 0) {
                            decodeText(text, mode != 0);
                        }
                        int fatal = readOpcodeValue();
                        scriptStream.skip(2L);
                        if (skip == 0 && fatal != 0) {
                            appendCode(255);
                            addEntry(offset);
                            return false;
                        }
                        break;
                    }
                case 21:
                    {
                        int index = scriptStream.read();
                        if (skip == 0) {
                            gameState[3][index] = 0;
                        }
                        break;
                    }
                case 22:
                    {
                        if (skip == 0) {
                            addEntry(offset);
                        }
                        readOpcodeValue();
                        readOpcodeValue();
                        scriptStream.skip(2 + cardFlags.length);
                        break;
                    }
                case 24:
                    {
                        int next = scriptStream.readUnsignedShort();
                        if (skip == 0) {
                            savedScene = (short) next;
                        }
                        break;
                    }
                case 25:
                    {
                        short next = scriptStream.readShort();
                        if (skip == 0) {
                            sceneId = next;
                        }
                        break;
                    }
                case 26:
                    {
                        short subScene = scriptStream.readShort();
                        if (skip == 0) {
                            int here = available - scriptStream.available();
                            if (!runScene(subScene, 0)) {
                                return false;
                            }
                            scriptStream.reset();
                            scriptStream.skip(start + here);
                        }
                        break;
                    }
                default:
                    break;
            }
            if (conditional != 0) {
                skip--;
            }
        }
        return true;
    }

    boolean checkTriggers(short scene) throws Exception {
        clearLayout();
        if (gameState != null) {
            for (int k = 0; k < triggerCount; k += 3) {
                if (triggers[k] == sceneId) {
                    if (getBit(gameState[2], triggers[k + 1])) {
                        break;
                    }
                    drawString(drawTwoDigits(0, 24, triggers[k + 2]) + 1, 24, texts[55]);
                    repaint(7, 31, boardWidth, 8);
                    addExperience(triggers[k + 2]);
                    setBit(gameState[2], triggers[k + 1], true);
                }
            }
        }
        midlet.storeRecord("autosave", saveState());
        runScene(scene, 1);
        closeLine((byte) 0);
        System.gc();
        return sceneId == scene;
    }

    public final void pause(boolean shortDelay) {
        int delay = 2000;
        if (shortDelay) {
            delay /= 4;
        }
        if (hasFlag(11)) {
            delay /= 5;
        }
        sleep(delay);
    }

    public final int getCharWidth(int code) {
        if (code == -1) {
            return 2;
        }
        if (code >= 0 && code < symbolCount) {
            return fontData[code] + 1;
        }
        return 8;
    }

    public final boolean loadGame() {
        boolean loaded;
        if (loaded = midlet.downloadHero()) {
            assignSlots();
            runGameSelect(1, 0);
        }
        return loaded;
    }

    public final void redraw() {
        resetClip();
        fillBoardRect(0, 0, boardWidth, boardHeight, 16777215);
    }

    public final void resetClip() {
        boardGraphics.setClip(0, 0, boardWidth, boardHeight);
    }

    public final int drawGlyph(int x, int y, boolean selected, int glyph) {
        int width = getCharWidth(glyph);
        if (glyph >= 0) {
            boardGraphics.setClip(x, y, width, 8);
            if (glyphSheets != null) {
                boardGraphics.drawImage(glyphSheets[(highlight << 1) + (selected ? 1 : 0)], x - glyphX[glyph], y - glyphY[glyph], 20);
            }
        }
        return x + width;
    }

    public final Image loadImage(int index) {
        if (midlet.loadChunk(1, index)) {
            return Image.createImage(midlet.chunks[1], 0, midlet.chunkLengths[1]);
        }
        return null;
    }

    public final Image getImage(int key) {
        if (key != imageKey) {
            cachedImage = null;
            imageKey = -1;
            System.gc();
            if ((cachedImage = loadImage(key)) != null) {
                imageKey = key;
            }
        }
        return cachedImage;
    }

    public final int measureWidth(byte[] text, int from, int to) {
        int width = 0;
        for (int k = from; k < to; k++) {
            width += getCharWidth(text[k]);
        }
        return width;
    }

    public final int measureText(byte[] text) {
        return measureWidth(text, 0, text.length);
    }

    public final void drawCentered(int y, byte[] text) {
        drawString((boardWidth - measureText(text)) / 2, y, text);
    }

    public final int drawString(int x, int y, byte[] text) {
        return drawRun(x, y, false, text, 0, text.length);
    }

    public final int getForeColor(int index, boolean selected) {
        return selected ? index >= altPalette.length ? palette[index] : altPalette[index] : palette[index];
    }

    public final int getBackColor(int index, boolean selected) {
        return index >= altPalette.length ? selected ? 0 : 16777215 : selected ? palette[index] : altPalette[index];
    }

    public final int drawRun(int x, int y, boolean selected, byte[] text, int from, int to) {
        fillBoardRect(x - 1, y, 1, 8, getBackColor(highlight, selected));
        for (int k = from; k < to; k++) {
            int code = text[k] & 0xff;
            if (code < symbolCount) {
                x = drawGlyph(x, y, selected, code);
            } else {
                x += 2;
            }
        }
        return x;
    }

    public final int drawTwoDigits(int x, int y, int value) {
        int abs = Math.abs(value);
        if (abs >= 10) {
            drawGlyph(x, y, false, abs / 10 % 10);
        }
        drawGlyph(x + 4, y, false, abs % 10);
        return x + 8 + 1;
    }

    public final int drawSignedNumber(int x, int y, boolean selected, boolean signed, int value) {
        resetClip();
        fillBoardRect(x - 1, y, (signed ? 3 : 2) * 8 / 2 + 1, 8, selected ? 0 : 16777215);
        if (signed) {
            if (value < 0) {
                drawGlyph(x, y, selected, 11);
            }
            if (value >= 0) {
                drawGlyph(x, y, selected, 10);
            }
            x += 4;
        }
        int abs = Math.abs(value);
        if (abs >= 10) {
            drawGlyph(x, y, selected, abs / 10 % 10);
        }
        drawGlyph(x + 4, y, selected, abs % 10);
        return x + 8 + 1;
    }

    public final int drawTile(int x, int y, boolean selected) {
        boardGraphics.setClip(x, y, 8, 8);
        boardGraphics.drawImage(tileImage, x - (selected ? 8 : 0), y, 20);
        return x + 8;
    }

    public final void drawDot(int x, int y) {
        fillBoardRect(x, y, 1, 1, 0);
    }

    public final void drawDie(int x, int y, int pips) {
        fillBoardRect(x, y, 9, 9, 0);
        fillBoardRect(x + 1, y + 1, 7, 7, 16777215);
        if (pips >= 1 && pips <= 6) {
            if (pips >= 4) {
                drawDot(x + 2, y + 2);
            }
            if (pips >= 2) {
                drawDot(x + 6, y + 2);
            }
            if (pips == 6) {
                drawDot(x + 2, y + 4);
            }
            if (pips % 2 == 1) {
                drawDot(x + 4, y + 4);
            }
            if (pips == 6) {
                drawDot(x + 6, y + 4);
            }
            if (pips >= 2) {
                drawDot(x + 2, y + 6);
            }
            if (pips >= 4) {
                drawDot(x + 6, y + 6);
            }
        }
    }

    public final int rollDie(int x, int y, boolean fast) {
        int delay = 100;
        long savedSeed = this.seed;
        int result = nextRandom(6) + 1;
        lastKey = 0;
        do {
            if (lastKey == FIRE) {
                fast = true;
            }
            if (fast) {
                delay += 100;
            }
            if (delay >= 500) {
                this.seed = savedSeed;
            }
            drawDie(x, y, nextRandom(6) + 1);
            repaint();
            sleep(delay);
        } while (delay < 500);
        drawDie(x, y, result);
        lastKey = 0;
        return result;
    }

    public final int rollD20(int x, int y, boolean fast) {
        int delay = 100;
        long savedSeed = this.seed;
        int result = nextRandom(20) + 1;
        lastKey = 0;
        do {
            if (lastKey == FIRE) {
                fast = true;
            }
            if (fast) {
                delay += 100;
            }
            if (delay >= 500) {
                this.seed = savedSeed;
            }
            resetClip();
            boardGraphics.setColor(16777215);
            boardGraphics.drawImage(backImage, x, y, 20);
            drawSignedNumber(x + 6, y + 6, false, false, nextRandom(20) + 1);
            repaint();
            sleep(delay);
        } while (delay < 500);
        lastKey = 0;
        return result;
    }

    public final void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    public final byte getCostClass(int index) {
        if (index >= 9 && index != 9) {
            if (index >= 34) {
                return 0;
            }
            switch (index) {
                case 10:
                case 11:
                case 13:
                case 18:
                case 22:
                    return 3;
                case 23:
                    return 1;
                default:
                    return 2;
            }
        }
        return 4;
    }

    public final boolean isUntrained(int index) {
        int value = getValue(index);
        if (index >= 11 && index < 24) {
            if (lowBits(value) == 0) {
                for (int k = 0; k < skillGroups.length; k += 4) {
                    if (index == skillGroups[k]) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        if (value < 0) {
            return true;
        }
        return false;
    }

    public final int getPrice(int index) {
        byte costClass = getCostClass(index);
        if (isUntrained(index)) {
            int level = getValue(51);
            return priceTable[level * 5 + costClass];
        }
        int next;
        if (index != 9 && index != 10) {
            next = lowBits(getValue(index)) + 1;
        } else {
            next = gameState[4][index] + 1;
        }
        if (next > getMaxLevel(index)) {
            return -1;
        }
        if (next >= 32) {
            next = 31;
        }
        return priceTable[next * 5 + costClass];
    }

    public final int getMaxLevel(int index) {
        if (index < 9) {
            return Math.min(getStat(index) * 3 / 2, 21);
        }
        if (index == 9) {
            return (getValue(6) + 1) / 2;
        }
        if (index == 10) {
            return getValue(6) * 2;
        }
        if (index < 24) {
            return Math.max(getValue(5), getValue(7)) + 3;
        }
        int base = (index - 24) * 3;
        int best = 0;
        for (int k = 0; k < 3; k++) {
            best = Math.max(getValue(talentAttributes[base + k]), best);
        }
        return best + 3;
    }

    public final void buyUpgrade(int code) {
        int side = code / 48;
        int index = code % 48;
        if (side < 2) {
            int price = getPrice(index);
            if (price > balance || price < 0) {
                return;
            }
            if (index >= 11 && index < 23) {
                byte attackStep = (byte) side;
                byte parryStep = (byte) (1 - attackStep);
                int current = getValue(index);
                byte attack = (byte) (parryStep + extractHigh(current));
                byte parry = (byte) (attackStep + extractLow(current));
                if (Math.abs(attack - parry) <= 5) {
                    balance -= price;
                    gameState[4][index] = (byte) (packValue(attack, parry) - getStat(index));
                }
            } else {
                balance -= price;
                gameState[4][index]++;
            }
        } else if (!hasFlag(0 + index) && drawSlot(index, 0, false, false) == 0) {
            balance -= getItemCost(index);
            setFlag(0 + index, true);
        }
    }

    public final byte drawSlot(int item, int y, boolean draw, boolean selected) {
        byte lines = 0;
        int base = item * 7;
        if (draw && drawSlot(item, 0, false, false) > 0) {
            drawText(8, y, selected, this.texts[67], (byte) 0);
            lines++;
        }
        int k = 3;
        while (true) {
            if (k >= 7) {
                if (!draw && lines > 0) {
                    lines++;
                }
                return lines;
            }
            byte requirement = itemInfo[base + k];
            byte amount = itemInfo[base + k + 1];
            if (requirement < 0) {
                if (amount >= 0 && !hasFlag(0 + amount)) {
                    if (draw) {
                        drawText(8, y + lines * 8, selected, getTableText(itemInfo[amount * 7]), (byte) 0);
                    }
                    lines++;
                }
            } else if (getValue(requirement) < amount) {
                if (draw) {
                    drawNumber(drawText(8, y + lines * 8, selected, getTableText(requirement), (byte) 0) + 2, y + lines * 8, selected, amount, (byte) 0);
                }
                lines++;
            }
            k += 2;
        }
    }

    public final short getItemCost(int item) {
        return (short) (itemInfo[item * 7 + 1] << 8 | itemInfo[item * 7 + 2] & 0xff);
    }

    public void animateTransfer(boolean signedFrom, int from, int fromTarget, int fromX, int fromY, boolean signedTo, int to, int toTarget, int toX, int toY) {
        int current = from;
        int other = to;
        if (from != fromTarget) {
            drawSignedNumber(fromX, fromY, false, signedFrom, from);
        }
        if (from != fromTarget) {
            drawSignedNumber(toX, toY, false, signedTo, to);
        }
        repaint();
        serviceRepaints();
        pause(true);
        while ((current != fromTarget || other != toTarget) && (current > 0 || signedFrom) && (other > 0 || signedTo)) {
            resetClip();
            boardGraphics.setColor(16777215);
            if (from != fromTarget) {
                fillBoardRect(fromX, fromY, signedFrom ? 12 : 8, 8, 16777215);
            }
            if (to != toTarget) {
                fillBoardRect(toX, toY, signedTo ? 12 : 8, 8, 16777215);
            }
            repaint();
            serviceRepaints();
            pause(true);
            if (current > fromTarget) {
                current--;
            }
            if (current < fromTarget) {
                current++;
            }
            if (other > toTarget) {
                other--;
            }
            if (other < toTarget) {
                other++;
            }
            if (from != fromTarget) {
                drawSignedNumber(fromX, fromY, false, signedFrom, current);
            }
            if (to != toTarget) {
                drawSignedNumber(toX, toY, false, signedTo, other);
            }
            repaint();
            serviceRepaints();
            pause(true);
        }
    }

    public final byte getArmorBurden(boolean all) {
        byte value = 0;
        byte[] armor = getSlotCard((byte) 1);
        if (armor != null) {
            value = armor[3];
            if (hasFlag(4) && !hasFlag(5)) {
                byte startArmor = -1;
                for (byte k = 0; k < 20; k++) {
                    byte card = records[currentRecord * 72 + 4 + 48 + k];
                    if (card >= 0 && cardDefs[card][0] == 1) {
                        startArmor = card;
                        break;
                    }
                }
                if (startArmor == gameState[5][gameState[6][1]]) {
                    value--;
                }
            }
            if (hasFlag(5)) {
                value--;
            }
            if (hasFlag(6)) {
                value--;
            }
            if (value < 0) {
                value = 0;
            }
        }
        if (all) {
            for (byte slot = 0; slot < 20; slot++) {
                if (slot != gameState[6][1]) {
                    byte[] card = getSlotRecord(slot);
                    if (card != null && card[0] == 1) {
                        value += card[3];
                    }
                }
            }
            return value;
        }
        return value;
    }

    public final byte getEncumbrance(byte skill, boolean all) {
        byte penalty = 0;
        if (skill < 0) {
            penalty = 3;
        } else if (skill >= 11 && skill < 39) {
            byte modifier = burdenModifiers[skill - 11];
            byte burden = getArmorBurden(all);
            if (modifier < 0) {
                penalty = (byte) (burden + modifier);
            } else {
                penalty = (byte) (burden * modifier);
            }
            if (penalty < 0) {
                penalty = 0;
            }
        }
        return penalty;
    }

    public final byte lowBits(int value) {
        return (byte) (value & 0x1f);
    }

    public final byte packValue(byte attack, byte parry) {
        int total = attack + parry;
        return (byte) ((total | attack - Math.max((total - 4) / 2, 0) << 5) & 0xff);
    }

    public final byte extractHigh(int value) {
        return (byte) (Math.max((lowBits(value) - 4) / 2, 0) + (value >> 5 & 7));
    }

    public final byte extractLow(int value) {
        return (byte) (lowBits(value) - extractHigh(value));
    }

    public final void drawLabels() {
        for (int k = 0; k < 4; k++) {
            drawString(rowY[k], 0, rowTexts[k]);
        }
    }

    public final void drawCardRow(int y, int card, boolean selected) {
        int base = card * 12;
        if (card == 0) {
            drawText(0, y, selected, gameState[0], (byte) 0);
        } else {
            drawText(0, y, selected, getTableText(cardRecords[base + 0]), (byte) 0);
        }
        int screenY = y + viewY;
        drawSignedNumber(rowY[0], screenY, selected, false, cardRecords[base + 3]);
        drawSignedNumber(rowY[1], screenY, selected, false, cardRecords[base + 4]);
        drawSignedNumber(rowY[2], screenY, selected, false, cardRecords[base + 6]);
        drawSignedNumber(rowY[3], screenY, selected, false, cardRecords[base + 5]);
    }

    public final boolean rollAttack(int target, int modifier, boolean fast) {
        drawSignedNumber(rowY[0], 8, true, false, target - modifier);
        return rollD20(0, 26, fast) + modifier <= target;
    }

    public final boolean rollDefense(int target, int modifier, boolean fast) {
        drawSignedNumber(rowY[1], 16, true, false, Math.max(target - modifier, 0));
        return rollD20(boardWidth - backImage.getWidth(), 26, fast) + modifier <= target;
    }

    public final byte applyDamage(byte damage, byte bonus, byte armor, byte health, int y, boolean halved, boolean tripled, boolean ignoreArmor) {
        int total = 0;
        byte[][] parts = new byte[22][];
        int dice = damage >>> 5 & 7;
        int flat = damage & 0x1f;
        fillBoardRect(backImage.getWidth(), 24, boardWidth - backImage.getWidth() * 2, 16, 16777215);
        if (!halved) {
            drawCentered(24, this.texts[70]);
        }
        for (int k = 0; k < dice; k++) {
            total += rollDie(boardWidth * (k + 1) / (dice + 1) - 4, 32, true);
        }
        repaint();
        parts[0] = toDigits(total);
        if (flat > 0) {
            parts[1] = this.texts[68];
            parts[2] = toDigits(flat);
            total += flat;
        }
        if (bonus != 0) {
            parts[3] = this.texts[68];
            parts[4] = toDigits(bonus);
            total += bonus;
        }
        parts[5] = this.texts[62];
        parts[6] = toDigits(total);
        if (tripled) {
            int factor = 3;
            parts[7] = this.texts[71];
            parts[8] = toDigits(factor);
            total *= factor;
            parts[9] = this.texts[62];
            parts[10] = toDigits(total);
        }
        if (halved) {
            int divisor = 2;
            parts[11] = this.texts[72];
            parts[12] = toDigits(divisor);
            total /= divisor;
            parts[13] = this.texts[62];
            parts[14] = toDigits(total);
        }
        parts[15] = this.texts[73];
        if (armor > 0 && !ignoreArmor) {
            parts[16] = this.texts[69];
            parts[17] = toDigits(armor);
            parts[18] = this.texts[74];
            total -= armor;
            if (total < 0) {
                total = 0;
            }
        }
        parts[19] = this.texts[62];
        parts[20] = toDigits(total);
        parts[21] = this.texts[75];
        drawText(0, y, false, concatBytes(parts), (byte) 4);
        repaint();
        pause(false);
        if (total > 0) {
            animateTransfer(false, total, total, 0, y, false, health, health - total, rowY[3], 8 * (halved ? 1 : 2));
            health -= total;
        }
        return health;
    }

    public final int minSpecial(int special) {
        switch (special) {
            case 1:
            case 2:
                return 1;
            case 3:
                return 8;
            default:
                return 0;
        }
    }

    public final int maxSpecial(int special, int limit, int skill) {
        switch (special) {
            case 1:
                return Math.min(limit, skill);
            case 2:
                return limit;
            case 3:
                if (hasFlag(0)) {
                    return Math.min(limit, skill);
                }
                return Math.min(limit, 8);
            default:
                return 0;
        }
    }

    public final void fightRound(int attacker, int defender, boolean bonusAttack) {
        int atk = attacker * 12;
        int def = defender * 12;
        byte attackMod = 0;
        byte defenseMod = 0;
        byte damageMod = 0;
        setViewport(0, 0, boardWidth, boardHeight);
        redraw();
        drawLabels();
        drawCardRow(8, attacker, false);
        drawCardRow(16, defender, false);
        int amount = 0;
        short special = 0;
        int unarmed = 0;
        if (attacker == 0) {
            byte[] weapon = getSlotCard((byte) 0);
            unarmed = weapon == null ? 1 : 0;
            int limit = cardRecords[3] - 1;
            byte skill = weapon != null ? lowBits(getValue(weapon[8])) : (byte) 0;
            for (short option = 0; option < menuTexts[4].length; option++) {
                if (option == 0 || (option == 2 || weapon != null) && hasFlag(option - 1) && minSpecial(option) <= maxSpecial(option, limit, skill)) {
                    showMessage(option, menuTexts[4][option]);
                }
            }
            special = (short) selectEntry(2, 3);
            selectEntry(3, 3);
            if (special > 0) {
                amount = chooseAmount(menuTexts[4][special], (byte) 3, minSpecial(special), maxSpecial(special, limit, skill));
                selectEntry(3, 3);
            }
            switch (special) {
                case 1:
                    attackMod += amount;
                    damageMod += amount;
                    break;
                case 2:
                    attackMod += amount;
                    defenseMod += amount;
                    break;
                case 3:
                    attackMod += amount;
                    damageMod = (byte) (amount - 8);
                    break;
                default:
                    break;
            }
        }
        byte attackTotal = (byte) (attackMod + cardRecords[atk + 9]);
        cardRecords[atk + 9] = 0;
        byte defenseTotal = (byte) (defenseMod + cardRecords[def + 9]);
        cardRecords[def + 9] = 0;
        if (special > 0) {
            int x = backImage.getWidth() + 2;
            int y = 24;
            drawTwoDigits(drawString(drawString(x, y, menuTexts[4][special]), y, this.texts[76]), y, amount);
        }
        if (rollAttack(cardRecords[atk + 3], attackTotal, hasFlag(11))) {
            if (!bonusAttack && cardRecords[def + 11] == 0 && rollDefense(cardRecords[def + 4], defenseTotal, hasFlag(11))) {
                drawCentered(32, this.texts[77]);
                switch (special) {
                    case 1:
                    case 2:
                        cardRecords[atk + 9] = (byte) amount;
                        break;
                    default:
                        break;
                }
                if (unarmed != 0 && cardRecords[def + 1] != -1) {
                    cardRecords[atk + 5] = applyDamage(cardRecords[def + 8], (byte) 0, (byte) 0, cardRecords[atk + 5], 48, true, false, false);
                }
                if (cardRecords[atk + 7] >> 4 > 0 && cardRecords[def + 10] == 0) {
                    repaint();
                    pause(false);
                    fillBoardRect(0, 24, boardWidth, boardHeight, 16777215);
                    drawCentered(24, this.texts[78]);
                    if (rollAttack(cardRecords[atk + 7] >> 4, 0, hasFlag(11))) {
                        drawCentered(32, this.texts[79]);
                        cardRecords[def + 10] = 1;
                    } else {
                        drawString(backImage.getWidth() + 2, 32, this.texts[80]);
                    }
                }
            } else {
                cardRecords[def + 5] = applyDamage(cardRecords[atk + 8], damageMod, cardRecords[def + 6], cardRecords[def + 5], 48, false, special == 3, (cardRecords[atk + 7] & 2) != 0);
                if (defender != 0 && !isAlive(defender)) {
                    appendText(cardRecords[def + 0]);
                    appendBytes(this.texts[81]);
                    closeLine((byte) 2);
                    selectEntry(3, 6);
                }
            }
            cardRecords[def + 11] = 1;
        } else {
            drawString(backImage.getWidth() + 2, 32, this.texts[80]);
            if (special == 3) {
                cardRecords[atk + 11] = 1;
            }
        }
        repaint();
        pause(false);
    }

    public final int chooseAmount(byte[] label, byte row, int min, int max) {
        int value = min;
        drawString(0, row * 8, label);
        int key;
        do {
            drawSignedNumber(labelX, row * 8, false, true, value);
            repaint();
            key = waitKey();
            switch (key) {
                case UP:
                    if (value < max) {
                        value++;
                    }
                    break;
                case DOWN:
                    if (value > min) {
                        value--;
                    }
                    break;
                default:
                    break;
            }
        } while (key != FIRE);
        return value;
    }

    public final boolean isAlive(int card) {
        int base = card * 12;
        return cardRecords[base + 5] > 0 && ((cardRecords[base + 7] & 1) != 0 || cardRecords[base + 5] >= 5);
    }

    public final void runCombat(int offset) {
        try {
            resetSeed();
            int available = scriptStream.available();
            combatRounds = 0;
            int count = scriptStream.read() + 1;
            cardRecords = new byte[count * 12];
            order = new byte[count];
            byte[] initiative = new byte[count];
            writeCardHeader(cardRecords);
            int base = 12;
            int levelBonus = getValue(51) - 1;
            int k = 1;
            while (k < count) {
                byte template = scriptStream.readByte();
                cardRecords[base] = scriptStream.readByte();
                System.arraycopy(cardTable, template * 7, cardRecords, base + 1, 7);
                if ((cardRecords[base + 7] & 1) == 0) {
                    cardRecords[base + 8] = cardDefs[cardRecords[base + 1]][2];
                } else {
                    cardRecords[base + 8] = cardRecords[base + 1];
                    cardRecords[base + 1] = -1;
                }
                if ((cardRecords[base + 7] & 4) != 0) {
                    cardRecords[base + 3] += (levelBonus + 1) / 2;
                    cardRecords[base + 4] += levelBonus / 2;
                }
                if ((cardRecords[base + 7] & 8) != 0) {
                    cardRecords[base + 5] += levelBonus;
                }
                k++;
                base += 12;
            }
            byte flags = scriptStream.readByte();
            int lootMenu = flags >> 4 != 0 ? 1 : 0;
            byte freeRounds = (byte) ((byte) (flags << 4) >> 4);
            for (int n = 0; n < count; n++) {
                cardRecords[n * 12 + 2] += nextRandom(6) + 1;
                initiative[n] = (byte) n;
            }
            // order the fighters by initiative, highest first
            for (int n = 0; n < count; n++) {
                for (int m = n + 1; m < count; m++) {
                    if (cardRecords[initiative[n] * 12 + 2] < cardRecords[initiative[m] * 12 + 2]) {
                        byte swap = initiative[n];
                        initiative[n] = initiative[m];
                        initiative[m] = swap;
                    }
                }
            }
            short winScene = scriptStream.readShort();
            short loseScene = scriptStream.readShort();
            short fleeScene = scriptStream.readShort();
            short escapeScene = scriptStream.readShort();
            int conditionPos = offset + (available - scriptStream.available());
            int outcome = 0;
            byte alive;
            do {
                alive = 0;
                for (int n = 1; n < count; n++) {
                    if (isAlive(n)) {
                        alive++;
                    }
                }
                if (freeRounds == 0) {
                    setViewport(0, 0, boardWidth, boardHeight);
                    redraw();
                    drawLabels();
                    byte row = 1;
                    for (int n = 0; n < count; n++) {
                        if (isAlive(initiative[n])) {
                            byte current = row;
                            row++;
                            drawCardRow(current * 8, initiative[n], false);
                        }
                    }
                    if (cardRecords[10] > 0) {
                        drawCentered(row * 8, this.texts[85]);
                        repaint();
                        pause(false);
                        cardRecords[5] -= cardRecords[10];
                        drawCardRow(8, 0, false);
                        repaint();
                        pause(false);
                    }
                    int mode;
                    if (isAlive(0)) {
                        if (alive == 0) {
                            showMessage(winScene, this.texts[86]);
                        } else {
                            scriptStream.reset();
                            scriptStream.skip(conditionPos);
                            if (escapeScene >= 0 && readOpcodeValue() != 0) {
                                showMessage(escapeScene, this.texts[89]);
                            } else {
                                showMessage((short) -1, this.texts[87]);
                                if (fleeScene >= 0) {
                                    showMessage(fleeScene, this.texts[88]);
                                }
                            }
                        }
                        mode = 2;
                    } else {
                        byte[] message;
                        switch (outcome) {
                            case 1:
                            case 2:
                                message = messages[outcome];
                                break;
                            default:
                                message = messages[0];
                                cardRecords[5] = 0;
                                break;
                        }
                        short next;
                        if (cardRecords[5] <= 0) {
                            next = loseScene;
                        } else {
                            next = fleeScene;
                        }
                        appendBytes(message);
                        addEntry(next);
                        closeLine((byte) 0);
                        mode = 1;
                    }
                    sceneId = (short) selectEntry(mode, row);
                    for (int n = 0; n < count; n++) {
                        cardRecords[n * 12 + 11] = 0;
                    }
                    combatRounds++;
                } else {
                    sceneId = -1;
                }
                if (sceneId < 0) {
                    for (int n = 0; n < count; n++) {
                        byte fighter = initiative[n];
                        if (isAlive(fighter)) {
                            if (fighter == 0) {
                                if (freeRounds >= 0) {
                                    int targets = 0;
                                    for (int m = 0; m < initiative.length; m++) {
                                        if (initiative[m] != 0 && isAlive(initiative[m])) {
                                            order[targets++] = initiative[m];
                                        }
                                    }
                                    fightRound(fighter, order[targets > 1 ? runMenu(20, -1, targets, true) : 0], freeRounds > 0);
                                    if (freeRounds > 0) {
                                        freeRounds--;
                                    }
                                }
                            } else if (freeRounds <= 0) {
                                fightRound(fighter, 0, freeRounds < 0);
                                if (freeRounds < 0) {
                                    freeRounds++;
                                }
                            }
                            if (cardRecords[5] < 5) {
                                if (cardRecords[5] > 0) {
                                    if ((cardRecords[fighter * 12 + 7] & 1) == 0 && fleeScene >= 0) {
                                        outcome = 1;
                                        break;
                                    }
                                    outcome = 2;
                                    cardRecords[5] = 0;
                                    break;
                                }
                                outcome = 3;
                                break;
                            }
                        }
                    }
                }
            } while (sceneId < 0);
            gameState[3][9] -= getValue(9) - cardRecords[5];
            if (lootMenu != 0 && alive == 0) {
                runMenu(19, 19, count, true);
            }
            cardRecords = null;
            return;
        } catch (Exception e) {}
    }

    public final int calcPrice(int card, int percent) {
        return cardValues[card] * (100 + percent) / 100;
    }

    public final synchronized int waitKey() {
        try {
            wait();
        } catch (Exception e) {}
        return lastKey;
    }

    public final int rollCheck(byte stat, int row, int bonus, int bonusRow, int pool, int poolRow) {
        int width = 9;
        int x = valueX - 1;
        int y = row * 8;
        fillBoardRect(x, y, width, 8, 0);
        repaint();
        int roll = rollD20(boardWidth - 36, 43, false);
        drawSignedNumber(valueX, y, false, false, roll);
        repaint();
        int margin = getCheckTarget(stat) - roll;
        if (bonusRow >= 0 && ((margin < 0 ? 1 : 0) ^ (bonus > 0 ? 1 : 0)) != 0) {
            animateTransfer(true, bonus, 0, labelX, bonusRow * 8, false, roll, roll + bonus, valueX, y);
            roll += bonus;
            margin -= bonus;
        }
        if (poolRow >= 0) {
            int used = Math.min(Math.max(-margin, 0), pool);
            if (((margin < 0 ? 1 : 0) ^ (used < 0 ? 1 : 0)) != 0) {
                animateTransfer(false, roll, roll - used, valueX, y, true, pool, pool - used, labelX, poolRow * 8);
                if (used < 0) {
                    drawSignedNumber(labelX, poolRow * 8, false, true, pool);
                    margin += used;
                }
            }
        }
        return margin;
    }

    public final int getCheckTarget(byte stat) {
        int target;
        if (stat >= 11 && stat < 24) {
            if (stat == 23) {
                target = roundDiv(getValue(2) + getValue(4) + getValue(7), 5) + lowBits(getValue(stat));
            } else {
                int base = getValue(48);
                byte skill = pickBestSkill(stat);
                if (skill != stat) {
                    base -= 2;
                }
                target = base + extractHigh(getValue(skill));
            }
        } else {
            target = getValue(stat);
        }
        return target;
    }

    public final void drawStatLine(byte stat, int y) {
        drawString(0, y, getTableText(stat));
        drawSignedNumber(boardWidth - 24, y, false, false, getCheckTarget(stat));
    }

    public final int attributeCheck(byte stat, byte modifier) {
        redraw();
        drawString(0, 0, this.texts[90]);
        byte[] label;
        if (modifier < 0) {
            label = this.texts[91];
        } else if (modifier > 0) {
            label = this.texts[92];
        } else {
            label = this.texts[93];
        }
        drawString(0, 8, label);
        drawSignedNumber(labelX, 8, false, true, modifier);
        drawStatLine(stat, 24);
        return rollCheck(stat, 3, modifier, 1, 0, -1);
    }

    public final int talentCheck(byte talent, byte modifier) {
        int base = (talent - 24) * 3;
        int level = getValue(talent);
        redraw();
        int x = drawString(0, 0, this.texts[94]);
        byte[] label;
        if (modifier < 0) {
            label = this.texts[91];
        } else if (modifier > 0) {
            label = this.texts[92];
        } else {
            label = this.texts[93];
        }
        drawString(x, 0, label);
        drawSignedNumber(labelX, 0, false, true, modifier);
        drawString(0, 8, getTableText(talent));
        drawSignedNumber(labelX, 8, false, true, level);
        for (int k = 0; k < 3; k++) {
            drawStatLine(talentAttributes[base + k], (k + 2) * 8);
        }
        int pool = level - modifier;
        int bonus = 0;
        drawString(0, 40, this.texts[95]);
        drawSignedNumber(labelX, 40, false, true, pool);
        byte penalty = getEncumbrance(talent, true);
        if (penalty > 0) {
            drawString(0, 48, this.texts[44]);
            drawSignedNumber(valueX, 48, false, false, penalty);
            repaint();
            pause(false);
            animateTransfer(false, penalty, 0, valueX, 48, true, pool, pool - penalty, labelX, 40);
            pool -= penalty;
            fillBoardRect(0, 48, boardWidth, 8, 16777215);
        }
        for (int k = 0; k < 3; k++) {
            int margin = rollCheck(talentAttributes[base + k], (byte) (k + 2), bonus, -1, pool, 5);
            if (margin < 0) {
                pool += margin;
                if (pool < 0) {
                    return pool;
                }
            }
        }
        return Math.max(0, pool);
    }

    public final void performCheck(byte stat, byte modifier, short successScene, short failureScene) {
        resetSeed();
        int result = 0;
        if (stat >= 0 && stat <= 9 || stat >= 11 && stat < 24) {
            result = attributeCheck(stat, modifier);
        } else if (stat >= 24 && stat <= 48) {
            result = talentCheck(stat, modifier);
        }
        lastResult = result;
        byte[] message;
        if (result >= 0) {
            message = this.texts[96];
            this.sceneId = successScene;
        } else {
            message = this.texts[97];
            this.sceneId = failureScene;
        }
        drawString(0, 56, message);
        repaint();
        pause(false);
    }

    public final void fillBoardRect(int x, int y, int width, int height, int color) {
        boardGraphics.setColor(color);
        boardGraphics.setClip(x, y, width, height);
        boardGraphics.fillRect(x, y, width, height);
    }

    public final void copyRow(int row, int shift) {
        resetClip();
        rowGraphics.drawImage(boardImage, 0, (shift - row) * 8, 20);
        boardGraphics.drawImage(rowBuffer, 0, row * 8, 20);
    }

    public final void clearRow(int row) {
        progressX = 0;
        fillBoardRect(0, row * 8, boardWidth, 8, 16777215);
    }

    public final void drawProgress(int row, int done, int total) {
        if (total > 0 && (progressTemp = boardWidth * done / total) != progressX && (row != 0 || done == total || progressTemp - progressX > progressStep)) {
            fillBoardRect(0, row * 8, progressTemp, 7, 0);
            repaint(7, 7 + row * 8, boardWidth, 8);
            serviceRepaints();
            progressX = progressTemp;
        }
    }

    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (command == menuCommand) {
            lastKey = -1;
        }
        if (command == backCommand) {
            lastKey = -3;
        }
        if (command == infoCommand) {
            lastKey = -2;
        }
        if (command == valuesCommand || command == costCommand) {
            lastKey = -4;
        }
        notify();
    }

    public final synchronized void keyPressed(int keyCode) {
        lastKey = getGameAction(keyCode);
        notify();
    }

    public final void paint(Graphics graphics) {
        switch (phase) {
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 1:
                graphics.setColor(16777215);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, progressWidth, 8);
                break;
            case 3:
                graphics.setColor(16777215);
                graphics.fillRect(0, boardHeight, screenWidth, screenHeight - boardHeight);
                screenGraphics.drawImage(boardImage, 7, 7, 20);
                graphics.drawImage(screenImage, 0, 0, 20);
                break;
            default:
                break;
        }
    }

    public final void showSavePrompt() {
        appendBytes(texts[98]);
        closeLine((byte) 2);
        appendBytes(texts[99]);
        appendBytes(texts[100]);
        appendBytes(texts[101]);
        closeLine((byte) 0);
        selectEntry(1, 0);
    }
}
