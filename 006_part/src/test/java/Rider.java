import static testkit.Midp.*;

/** Keys and waits shared by the TimeRiderII tests. */
class Rider {

    /**
     * Key codes as the tests send them: negative for soft and direction keys, characters for the
     * keypad.
     */
    static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static void awaitScreen(int code, long ms) {
        // The "now" part is read once before waiting, so a timeout shows the screen at the start
        // of the wait, not at its end.
        await("screen " + code + " (now " + GameConfig.screen + ")", ms, () -> GameConfig.screen == code);
    }

    /** From the sound prompt through both splashes, skipped by a key, to the main menu. */
    static void soundToMenu(int softKey) {
        awaitScreen(556, 5000);
        key(softKey);
        awaitScreen(555, 1000);
        key(FIRE);
        awaitScreen(10, 1000);
        key(FIRE);
        awaitScreen(15, 1000);
    }

    /** New game from the main menu at the first difficulty, the intro skipped, to mission 1. */
    static void newGame() {
        // Item 0 is the new game.
        GameConfig.selectedItem = 0;
        key(FIRE);
        awaitScreen(234, 1000);
        // FIRE takes the difficulty the cursor starts on.
        key(FIRE);
        awaitScreen(99, 1000);
        key(SOFT2);
        await("intro text", 3000, () -> GameConfig.introPhase == 1);
        key(SOFT2);
        awaitScreen(0, 5000);
    }
}
