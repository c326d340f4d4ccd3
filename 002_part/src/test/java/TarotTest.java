/*
 * Drives the Tarot canvas from launch: the intro, a three-card reading, the scrolling rules, the
 * card browser and the Options overlay. The tests run in name order on one canvas, and each ends
 * back on the main menu for the next. Progress is read from the canvas's status, counter and
 * cardnum fields through get, and screen text through paint.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Tarot MIDlet from its start, driven through the host's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TarotTest {

    /**
     * Key codes for the soft keys and arrows, as the host sends them.
     */
    static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static TarotCanvas canvas;

    @BeforeClass
    public static void startToMenu() {
        start("Tarot");
        canvas = (TarotCanvas) current();
    }

    static short status() {
        return get(canvas, "status");
    }

    @Test
    public void a_introRunsToTheMenuWithoutAKey() {
        // The intro passes status 100 and then 110 before the disclaimer and the menu, with no key
        // pressed.
        await("splash", 1500, () -> status() == 100);
        await("title", 4000, () -> status() == 110);
        awaitText("For entertainment purposes only.", 6000);
        Screen menu = awaitText("1. Past, Future & Outcome", 5000);
        assertTrue(menu.all(), menu.has("2. Help") && menu.has("3. Cards") && menu.has("4. Exit"));
    }

    @Test
    public void b_readingOfThreeCards() {
        key('1');
        awaitText("2. Work/Career", 1000);
        key('2');
        assertTrue(paint().has("choose the Continue option"));
        key(SOFT1);
        awaitText("SHUFFLING", 1000);
        key(SOFT1);
        awaitText("Pick a card", 1000);
        int[] headers = {21, 20, 19};
        for (int pick = 0; pick < 3; pick++) {
            // RIGHT, RIGHT, LEFT must leave counter at 1. After SOFT1, counter holds the picked
            // card's index into Strings.cards, which gives the upper-cased name and the meaning
            // whose start is the second line on screen.
            key(RIGHT);
            key(RIGHT);
            key(LEFT);
            assertEquals(1, (short) get(canvas, "counter"));
            key(SOFT1);
            int card = (short) get(canvas, "counter");
            await("card face, then the result", 5000, () -> status() == 70);
            // The three picks must show headers 21, 20 and 19 in turn once status reaches 70.
            assertEquals(headers[pick], (short) get(canvas, "cardnum"));
            Screen res = paint();
            assertTrue(res.all(), res.has(Strings.cards[card][0].toUpperCase()));
            String meaning = Strings.cards[card][4];
            assertTrue(res.all(), meaning.startsWith(res.texts.get(1).trim()));
            key(SOFT1);
        }
        awaitText("1. Past, Future & Outcome", 1000);
    }

    @Test
    public void c_rulesScrollAndClose() {
        key('2');
        Screen top = paint();
        // The rules open at their top. DOWN scrolls one line, so the former second line comes
        // first, and UP restores the first.
        assertTrue(top.all(), top.texts.get(0).startsWith("Ask a question"));
        key(DOWN);
        assertEquals(top.texts.get(1), paint().texts.get(0));
        key(UP);
        assertEquals(top.texts.get(0), paint().texts.get(0));
        key(SOFT2);
        awaitText("1. Past, Future & Outcome", 1000);
    }

    @Test
    public void d_cardsBrowser() {
        key('3');
        Screen page = paint();
        assertTrue(page.all(), page.has("1. The Fool"));
        // SOFT1 pages through the card list, and the third press wraps back to the page starting
        // with The Fool.
        key(SOFT1);
        assertTrue(paint().has("1. Strength"));
        key(SOFT1);
        assertTrue(paint().has("6. The World"));
        key(SOFT1);
        assertTrue(paint().has("1. The Fool"));
        // Key 2 picks The Magician (Strings.cards[1]): status is 85 at once and 90 once its detail
        // shows.
        key('2');
        assertEquals(85, status());
        await("card detail", 5000, () -> status() == 90);
        Screen detail = paint();
        assertEquals("The Magician", detail.texts.get(0));
        assertTrue(Strings.cards[1][2].startsWith(detail.texts.get(1).trim()));
        key(SOFT2);
        assertTrue(paint().has("1. The Fool"));
        key(SOFT2);
        awaitText("1. Past, Future & Outcome", 1000);
    }

    @Test
    public void e_optionsOverlay() {
        // SOFT2 on the topic list opens Options. Its Help shows the rules, SOFT2 returns to
        // Options, another SOFT2 closes it back onto the topics, and SOFT2 then 2 leaves for the
        // main menu.
        key('1');
        key(SOFT2);
        Screen opts = paint();
        assertTrue(opts.all(), opts.has("OPTIONS") && opts.has("1. Help") && opts.has("2. Main Menu") && opts.has("3. Exit"));
        key('1');
        assertTrue(paint().texts.get(0).startsWith("Ask a question"));
        key(SOFT2);
        assertTrue(paint().has("3. Exit"));
        key(SOFT2);
        assertTrue(paint().has("1. Romance"));
        key(SOFT2);
        key('2');
        awaitText("1. Past, Future & Outcome", 1000);
    }
}
