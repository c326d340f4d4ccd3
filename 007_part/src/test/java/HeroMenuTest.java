/*
 * Walks a new hero's menu through its submenus in name order, each test moving on from the
 * selection the previous one left. Nesting is counted from the game thread's stack, one runMenu
 * frame per open menu, and each step waits with awaitKeyWait or waits before reading the canvas.
 * Purchases are checked against the balance: life costs 5 (50 to 45), attack and parry 5 each
 * (35), climbing 5 (30) and the power blow 10 (20).
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero menu: sheet, buying with adventure points, specials, inventory and purse. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroMenuTest extends Play {

    static GameCanvas c;

    @BeforeClass
    public static void heroMenu() {
        // Creates the hero, opens the menu with the Menu command and moves up to its entry before
        // the first test.
        begin();
        newHero("Hugo");
        c = canvas;
        cmd("Menu");
        acts(UP, FIRE);
        awaitKeyWait("runGameSelect", 3000);
    }

    /** How many menus are open, one inside the other. */
    static int menus() {
        int n = 0;
        // Each nested menu adds one runMenu frame: the sheet shows 3 while open and 2 after FIRE
        // closes it.
        for (StackTraceElement e : game().getStackTrace()) {
            n += e.getMethodName().equals("runMenu") ? 1 : 0;
        }
        return n;
    }

    static void enter() {
        act(FIRE);
        awaitKeyWait("runGameSelect", 3000);
    }

    static void leave() {
        cmd("Back");
        awaitKeyWait("runGameSelect", 3000);
    }

    @Test
    public void a_sheet() {
        enter();
        assertEquals(3, menus());
        act(FIRE);
        awaitKeyWait("runGameSelect", 3000);
        assertEquals(2, menus());
    }

    @Test
    public void b_attributesBoughtWithAdventurePoints() {
        act(DOWN);
        enter();
        act(FIRE);
        // gameState[4][9] counts the life bought, one here.
        await("life bought for 5", 3000, () -> c.balance == 45 && c.gameState[4][9] == 1);
        cmd("Cost");
        await("cost view", 3000, () -> c.altMode);
        leave();
    }

    @Test
    public void c_combatSkillsAttackThenParry() {
        act(DOWN);
        enter();
        act(FIRE);
        // Value 11 holds attack in its high part and parry in its low part: attack goes to 2 with
        // parry at 1, then parry also reaches 2.
        await("attack +1", 3000, () -> c.extractHigh(c.getValue(11)) == 2 && c.extractLow(c.getValue(11)) == 1);
        act(RIGHT);
        act(FIRE);
        await("parry +1", 3000, () -> c.extractLow(c.getValue(11)) == 2 && c.extractHigh(c.getValue(11)) == 2);
        assertEquals(35, c.balance);
        leave();
    }

    @Test
    public void d_talents() {
        act(DOWN);
        enter();
        act(FIRE);
        await("climbing +1", 3000, () -> c.getValue(24) == 3 && c.balance == 30);
        leave();
    }

    @Test
    public void e_specialsWithTheirRequirements() {
        act(DOWN);
        enter();
        act(FIRE);
        await("power blow for 10", 3000, () -> c.hasFlag(0) && c.balance == 20);
        // Two DOWNs reach the lunge, which without the feint is not bought, so the balance stays
        // 20.
        acts(DOWN, DOWN, FIRE);
        awaitKeyWait("runGameSelect", 3000);
        assertFalse("lunge needs the feint first", c.hasFlag(2));
        assertEquals(20, c.balance);
        leave();
    }

    @Test
    public void f_inventoryEquipUseInfo() {
        act(DOWN);
        enter();
        enter();
        // gameState[6][0] is 0 with the sword in hand and -1 once FIRE puts it away.
        assertEquals(0, c.gameState[6][0]);
        act(FIRE);
        await("sword put away", 3000, () -> c.gameState[6][0] == -1);
        act(FIRE);
        await("sword in hand", 3000, () -> c.gameState[6][0] == 0);
        cmd("Info");
        // Info opens a fifth menu level; Back returns to four.
        await("the sword's card", 3000, () -> menus() == 5 && waits("waitKey", "runMenu"));
        cmd("Back");
        await("back in the weapons", 3000, () -> menus() == 4 && waits("waitKey", "runMenu"));
        leave();
        assertEquals("42 life, 1 bought, 2 lost to the thorn", 41, c.getValue(9));
        acts(DOWN, DOWN, DOWN);
        enter();
        act(FIRE);
        // The potion clears gameState[5][1] to -1 and raises value 9 from 41 to 43.
        await("potion drunk", 3000, () -> c.gameState[5][1] == -1 && c.getValue(9) == 43);
        leave();
        act(DOWN);
        enter();
        assertEquals("the note is listed", 4, menus());
        leave();
        leave();
    }

    @Test
    public void g_purse() {
        act(DOWN);
        enter();
        assertEquals(3, menus());
        leave();
        // After the purse closes, readNumber(53) gives 6.
        assertEquals(6, c.readNumber(53));
    }

    /** A line breaks at its last space; a word wider than the screen after it goes on over the next lines. */
    @Test(timeout = 10000)
    public void h_aWordWiderThanTheScreenAfterASpace() {
        // Two leading bytes, then one more character than fits: with viewWidth 100 and char width
        // 10 the text is 2 + 10 + 1 = 13 bytes, and the timeout fails a line count that never
        // ends.
        byte[] text = new byte[2 + c.viewWidth / c.getCharWidth(41) + 1];
        java.util.Arrays.fill(text, (byte) 41);
        text[1] = -1;
        assertEquals(3, c.countLines(c.viewWidth, text));
    }
}
