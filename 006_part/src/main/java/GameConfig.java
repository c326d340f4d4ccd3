/**
 * Settings, counters and texts shared by the screens. Most of it is static; the instance holds the
 * texts of the chosen language and the score table.
 */
public class GameConfig
{
    // Frame and screen: the screen code, the one before it, the redraw flag, the frame counter
    // (0..999) and the frame time in ms. The loop runs while running is set and ticks while shown
    // is set (the canvas is shown); both are read by the loop thread.
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int screen;
    public static int previousScreen;
    public static boolean redraw;
    /**
     * LevelScreen takes it modulo 5, 2 and 3. 1000 is a multiple of all three except 3, so the
     * firing and blinking rhythms stay even where it wraps.
     */
    public static int frameNumber;
    public static int frameMillis = 60;
    /**
     * Written outside the loop thread and read by it; volatile makes each write seen there without
     * a lock.
     */
    public static volatile boolean running;
    public static volatile boolean shown;
    public static boolean finished;

    // Menus: cursor, row of a page, help cell, language (0 not chosen), music, the exit question
    // showing, difficulty 0..2, and the intro's phase and reveal size.
    public static int selectedItem;
    public static int pageRow;
    public static int helpCell;
    public static int languageIndex;
    public static boolean soundOn;
    public static boolean askingExit;
    public static int difficulty;
    public static int introPhase;
    public static int revealSize;

    // The game: mission 1..5, points, best score, energy 0..100, lives; the weapon, its level and
    // the bomb pods (0..2 each), and the bombs held.
    public static int mission;
    public static int points;
    public static int bestScore;
    /**
     * Also the energy bar's width in pixels: the bar is 100 wide, so 100 fills it and 40 fills 40
     * px.
     */
    public static int energy = 100;
    /**
     * The HUD shows lives - 1 icons; the life being played has no icon.
     */
    public static int lives;
    public static int weapon;
    /**
     * Capped at 2 by collect; each volley fires weaponLevel + 1 shots.
     */
    public static int weaponLevel;
    /**
     * Capped at 2 by collect.
     */
    public static int pods;
    public static int bombs;
    // Move step, ramming and contact damage, frames of a side-scrolling stage and ticks of an
    // into-the-screen stage.
    public static int moveStep = 4;
    /**
     * From full energy, five rams at 20 leave none and start the ship's death.
     */
    public static int ramDamage = 20;
    public static int contactDamage = 20;
    public static int sideStageFrames = 500;
    public static int depthStageTicks = 300;
    // Slots for enemies, shots and enemy fire of the side-scrolling stage, and enemies of the
    // into-the-screen stage.
    public static int sideEnemySlots = 10;
    public static int sideShotSlots = 30;
    public static int sideFireSlots = 20;
    public static int depthEnemySlots = 10;
    // Lives at a new game, and 1 while a death costs a life.
    public static int initialLives = 3;
    /**
     * Any other value keeps the lives when the ship dies.
     */
    public static int lifeLoss = 1;

    public static String[] menuLabels;
    public static String[] shortLabels;
    public static String[] messages;
    public static String[] optionLabels;
    public static String hintText;

    public String[] descriptions;
    public String[][] scoreTable;
    public String missionText;
    public String nameText;
    public String nextText;
    public String loadingText;
    public String gameOverText;
    public String creditsText;
    public String endingText;
    public String storyText;
    public String pressKeyText;

    /**
     * A new canvas starts on the first menu entry with no exit question showing.
     */
    public GameConfig()
    {
        // These fields are static, so every new GameConfig resets the cursor and the exit question
        // shared by all screens.
        selectedItem = 0;
        askingExit = false;
    }

    /**
     * Leaves mission, difficulty and the best score unchanged.
     */
    public void resetGame()
    {
        lives = initialLives;
        energy = 100;
        weapon = 0;
        weaponLevel = 0;
        pods = 0;
        bombs = 0;
        points = 0;
    }

    /**
     * 1 is English, 2 German. The bitmap font has no umlauts.
     */
    public void loadLanguage(int language)
    {
        // Every language but 2 gets English, 0 included.
        boolean de = language == 2;
        menuLabels = de ? new String[] {"NEUES SPIEL", "BESTENLISTE", "OPTIONEN", "HILFE", "MITWIRKENDE", "BEENDEN"}
                : new String[] {"NEW GAME", "HIGH SCORES", "SETTINGS", "HELP", "CREDITS", "EXIT"};
        // The in-game menu: the first entry resumes instead of starting a new game. The rest are
        // taken from menuLabels by position, so the two lists must keep the same order.
        shortLabels = new String[] {de ? "WEITER" : "RESUME", menuLabels[1], menuLabels[2], menuLabels[3], menuLabels[4], menuLabels[5]};
        optionLabels = de ? new String[] {"TON", "SPRACHE", "AN", "AUS", "SCHWIERIGKEIT", "LEICHT", "NORMAL", "SCHWER"}
                : new String[] {"SOUND", "LANGUAGE", "ON", "OFF", "DIFFICULTY", "EASY", "NORMAL", "HARD"};
        // In the order of the help page's item grid.
        messages = de ? new String[] {"Energie: fuellt den Balken.", "Streuwaffe: Doppelschuss.",
                "Strahl: ein Strahl nach vorn.", "Faecher: Schuesse im Faecher.", "Kraft: mehr Schuesse.",
                "Kapseln: werfen Bomben ab.", "Ein Extraleben.", "Bonus: 100 Punkte.",
                "Bombe: Taste 0 raeumt den Schirm.", "Grosser Bonus: 1000 Punkte."}
                : new String[] {"Energy: fills the bar.", "Spread gun: twin shots.", "Beam: a ray ahead.",
                "Fan gun: shots in a fan.", "Power: more shots.", "Pods: drop bombs.", "An extra life.",
                "Bonus: 100 points.", "Bomb: key 0 clears the screen.", "Big bonus: 1000 points."};
        hintText = de ? "Pfeile oder 2 4 6 8 lenken, 1 3 7 9 schraeg. Die Waffen schiessen von selbst, 0 zuendet eine Bombe. "
                + "In den Zeitrissen schiesst 5 auf das Ziel.%* oder links: Menue."
                : "Arrows or 2 4 6 8 steer, 1 3 7 9 go diagonal. The guns fire by themselves, 0 sets off a bomb. "
                + "In the time rifts 5 fires at the target.%* or left key: menu.";
        // Read by position: the empty strings hold places so that the later entries keep the same
        // index in both languages.
        descriptions = de ? new String[] {"JA", "NEIN", "", "", "ITEMS", "ZURUECK", "", "", "SPIEL BEENDEN?", "PUNKTE", "NOCH KEINE PUNKTE", "OK", "KLAR"}
                : new String[] {"YES", "NO", "", "", "ITEMS", "BACK", "", "", "EXIT GAME?", "SCORE", "NO SCORES YET", "OK", "CLEAR"};
        // These two are the same in both languages.
        missionText = "MISSION";
        nameText = "NAME";
        nextText = de ? "WEITER" : "NEXT";
        loadingText = de ? "LADEN" : "LOADING";
        gameOverText = de ? "SPIEL VORBEI" : "GAME OVER";
        pressKeyText = de ? "TASTE DRUECKEN" : "PRESS ANY KEY";
        creditsText = de ? "TIME RIDER II%%Programm, Grafik und Musik: das Entwicklerteam.%%Danke fuers Spielen!"
                : "TIME RIDER II%%Code, art and music: the development team.%%Thank you for playing!";
        storyText = de ? "Ein Zeitreiter hat die Uhr gestohlen, die die Zeitalter zusammenhaelt, und die Vergangenheit zerfaellt. "
                + "Du fliegst das letzte Zeitschiff hinter ihm her. Bestehe fuenf Missionen, durchquere die Zeitrisse "
                + "und bring die Uhr zurueck."
                : "A time rider has stolen the clock that holds the ages together, and the past is falling apart. "
                + "You fly the last time ship after him. Clear five missions, pass through the time rifts on the way "
                + "and bring the clock home.";
        endingText = de ? "Die Uhr ist zurueck und die Zeitalter stehen wieder. Der Zeitreiter ist in seinem letzten Riss "
                + "verschwunden. Die Zeit laeuft weiter, dank dir.%%# : Name eintragen."
                : "The clock is home and the ages stand again. The time rider is lost in his last rift. "
                + "Time goes on, thanks to you.%%# : enter your name.";
    }
}
