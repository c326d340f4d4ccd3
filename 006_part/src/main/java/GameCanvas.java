/*
 * Runs a full-screen game canvas. The constructor loads fonts, the score table, images and
 * language texts, picks the first screen and starts a thread that runs the frame loop in run. Each
 * frame ticks the active screen's logic, repaints synchronously and then pads the frame to
 * GameConfig.frameMillis. Control follows the integer GameConfig.screen, which in this class only
 * changeScreen writes and which renderScreen, keyPressed and keyReleased switch on. Level, battle
 * and info objects sit in static fields that startLevel, endStage, openSubScreen and endMission
 * create or null, and all text is drawn glyph by glyph from two font sheets through charMap.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that owns the game loop thread and routes paint and key events by the screen
 * code kept in GameConfig.screen. Most state lives in static fields, so only one instance is
 * meant to be live at a time.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Loop thread, started last in the constructor; its run loop lasts while GameConfig.running
     * stays true.
     */
    Thread thread;
    /**
     * Per-mission data; startLevel hands mission1 to mission5 from it to each new LevelScreen.
     */
    public static LevelTables resources = new LevelTables();
    public static Display display;
    /**
     * GameConfig instance holding the loaded texts and the score table; most other settings are
     * static fields of GameConfig.
     */
    public static GameConfig state;
    /**
     * Rebuilt on entering or resuming a mission and set to null on menu, result and game-over
     * screens; tickLevel and drawPlayfield use it without a null check.
     */
    public static MapLayer mapLayer;
    public static MusicPlayer music;
    public static ImageLoader imageBank;
    public static TimeRiderII midlet;
    /**
     * Screen objects for screen codes 0, 129 and 130; the tick, paint and key-release paths check
     * each one for null, but keyPressed and drawPlayfield call levelScreen directly.
     */
    private static LevelScreen levelScreen;
    private static BattleScene battleScene;
    private static InfoScreen infoScreen;
    /**
     * Track last asked for, replayed when sound is switched back on in the settings screen;
     * playMusic rewrites it to 7 when it swaps track 3.
     */
    public int musicTrack;
    /**
     * Frames left on splash screens 555 and 10; each tick sleeps 300 ms and decrements it, so each
     * splash lasts at least 10 x 300 = 3000 ms before moving on.
     */
    private int countdown = 10;
    private long elapsedMillis;
    /**
     * While true, renderScreen and keyPressed serve the name-entry overlay before anything else.
     */
    private boolean editingName = false;
    /**
     * Chosen by beginNameEntry: 0 returns to the main menu after saving, 1 closes the application.
     */
    private int nameEntryMode = 0;
    /**
     * Cursor in letterGrid as {column, row}; keyPressed keeps it inside the grid's 7 columns and 4
     * rows.
     */
    private int[] cursorPos = {0, 0};
    /**
     * Name being typed; keyPressed caps it at 4 characters.
     */
    private String enteredName = "";
    private String[][] letterGrid = {
        {"A", "B", "C", "D", "E", "F", "G"},
        {"H", "I", "J", "K", "L", "M", "N"},
        {"O", "P", "Q", "R", "S", "T", "U"},
        {"V", "W", "X", "Y", "Z", ".", " "}};
    /**
     * Page of the ending text, 0 or 1; the down key moves from 0 to 1 and '#' resets it.
     */
    private byte endingPage = (byte) 0;
    /**
     * Built by endMission with 5 slots, slot 0 holding the finished mission number.
     */
    private static int scores[];
    /**
     * Page of the intro story, 0 or 1, switched by the down key in intro phase 1.
     */
    private byte introPage = (byte) 0;
    /**
     * Set to 2 by any key on the result screen; drawResult then starts the next mission, and
     * endMission resets it to 0.
     */
    private static int phaseFlag = 0;
    /**
     * Cleared when leaving or flipping help pages and while the intro shows the loading text.
     */
    int inputTicks = 0;
    private int tickCounter = 0;
    private Image[] digitImages = new Image[14];
    /**
     * Lines produced by the last drawWrappedText call for lastText; reused while the same text is
     * drawn again.
     */
    private static String[] wrappedLines;
    /**
     * Starts as a single space, so the first call with any other text wraps it afresh.
     */
    private static String lastText = " ";
    /**
     * While above 0, paint draws a fade frame instead of the screen and counts down, so a value of
     * N yields N fade frames.
     */
    public static int fadeLevel = 0;
    /**
     * Set by endStage and openSubScreen; lets run leave its wait on rendering when a screen switch
     * happened during the frame.
     */
    public boolean screenChanged = false;
    /**
     * Set by renderScreen and cleared by paint once renderScreen returns; also blocks renderScreen
     * from running twice at once.
     */
    public boolean rendering = false;
    /**
     * Font sheets chosen by the fontType argument; the menus use sheet 1 for the selected or
     * emphasised entry and sheet 0 otherwise.
     */
    public static Image[] fontSheets = new Image[2];
    /**
     * Size of one glyph cell; loadFonts replaces these defaults with values taken from the size of
     * sheet 0.
     */
    public static int glyphWidth = 6;
    public static int glyphHeight = 9;
    /**
     * Row r, column c points to the glyph cell at (c x glyphWidth, r x glyphHeight) in a font
     * sheet; each of the 3 rows holds 29 entries, the first match wins for repeated spaces, and a
     * character found nowhere draws cell (0,0).
     */
    public static String[][] charMap = { //this is modifying by reading text file to run on diferent language. charMap[modifyLine][modifycolumn]
        {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", //Capital
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", //Capital
            "T", "U", "V", "W", "X", "Y", "Z", "#", " ", " "}, //Capital
        {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", //Number
            ".", ":", ",", "'", "/", "-", "*", " ", " ", " ", //Number
            " ", "!", "?", "@", " ", " ", " ", " ", " "}, //Number
        {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", //Small
            "k", "l", "m", "n", "o", "p", "q", "r", "s", //Small
            "t", "u", "v", "w", "x", "y", "z", " ", " ", " "}, //Small
    };

    /**
     * The order of steps matters. Fonts go first because every later screen draws bitmap text, the
     * score table has to be in place before bestScore is parsed from it, and the loop thread
     * starts last, once a screen code is set.
     */
    public GameCanvas(TimeRiderII midletApp, Display newDisplay, ImageLoader loader) throws IOException {
        // Static references are assigned first because loadFonts, changeScreen and the loaders
        // below reach them through these fields.
        midlet = midletApp;
        display = newDisplay;
        loadFonts(); //Load fonts
        state = new GameConfig();

        // Without saved scores bestScore keeps whatever default GameConfig gives it.
        if (midletApp.hasSavedScores()) {
            state.scoreTable = midletApp.loadScores();
            // Row 0, column 1 of the stored table is the best score; a non-numeric value there
            // throws NumberFormatException out of the constructor.
            GameConfig.bestScore = Integer.parseInt(state.scoreTable[0][1]);
        }

        imageBank = loader;
        loader.loadEtcImages(); //load etc image
        music = new MusicPlayer();
        loader.loadItemImages();
        System.gc();
        midletApp.loadLanguage();
        // A languageIndex of 0 after midletApp.loadLanguage leads to the language menu 557, with 1
        // set first as a default; otherwise the saved language's texts load and the sound prompt
        // 556 comes next.
        if (GameConfig.languageIndex == 0) {
            GameConfig.languageIndex = 1;
            changeScreen(557);
        } else {
            state.loadLanguage(GameConfig.languageIndex);
            changeScreen(556);
        }
        // Makes this canvas current; the loop only ticks once showNotify has set GameConfig.shown.
        newDisplay.setCurrent(this);

        // running must be true before the thread starts, or run would exit on its first check.
        GameConfig.running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called from the sound prompt after soundOn is set, so track 2 only plays when the player
     * chose sound.
     */
    private void startSplash() {
        changeScreen(555);
        musicTrack = 2;
        playMusic(2, true);
    }

    /**
     * Game loop. It only ticks while the canvas is shown (shown is set by showNotify and
     * cleared by hideNotify); while hidden it busy-spins without sleeping.
     */
    public void run() {
        // Start of the current frame, measured before any tick work.
        long startMillis = System.currentTimeMillis();
        while (GameConfig.running) {

            if (GameConfig.shown) {
                // Each frame's tick, paint and sleep run while holding this canvas's monitor.
                synchronized (this) {
                    try {

                        // Wrapping at 1000, a multiple of 4, keeps the parity and mod-4 sequences
                        // used for blinking continuous across the wrap (999 to 0).
                        GameConfig.frameNumber++;
                        if (GameConfig.frameNumber >= 1000) {
                            GameConfig.frameNumber = 0;
                        }

                        // Per-screen logic ticks; other screens have no tick and are only
                        // repainted.
                        if (GameConfig.screen == 0) {
                            tickLevel();
                        } else if (GameConfig.screen == 129) {
                            tickSubScreen();
                        } else if (GameConfig.screen == 130) {
                            tickInfo();
                        }

                        // Splash timer: screen 555 counts down into screen 10, which counts down
                        // into the main menu 15.
                        if (GameConfig.screen == 555) {
                            if (countdown > 0) {
                                try {
                                    Thread.sleep(300);
                                } catch (Exception e) {
                                }
                                countdown--;
                            } else {
                                // The counter is reset here so screen 10 gets its own full
                                // countdown.
                                changeScreen(10);
                                countdown = 10;
                            }
                        } else if (GameConfig.screen == 10) {
                            if (countdown > 0) {
                                try {
                                    Thread.sleep(300);
                                } catch (Exception e) {
                                }
                                countdown--;
                            } else {
                                // countdown is left at 0 here and is not used again until a later
                                // splash.
                                changeScreen(15);
                            }
                        }

                        // serviceRepaints makes paint run now, so the frame is drawn before the
                        // timing below is measured.
                        repaint();
                        serviceRepaints();
                        // If rendering is still set after the repaint, the loop yields until paint
                        // clears it or a screen switch raises screenChanged, which also clears
                        // rendering so the next frame can draw.
                        while (rendering) {
                            if (screenChanged) {
                                screenChanged = false;
                                rendering = false;
                            }
                            Thread.yield();
                        }

                        // Pads each frame up to GameConfig.frameMillis ms. For example, with a 60
                        // ms budget and 25 ms of work, the loop sleeps 35 ms; when a frame runs
                        // over budget there is no sleep.
                        elapsedMillis = System.currentTimeMillis() - startMillis;
                        int frameTime = GameConfig.frameMillis;
                        if (elapsedMillis < frameTime) {
                            try {
                                Thread.sleep(frameTime - elapsedMillis);
                            } catch (InterruptedException e) {
                            }
                        }
                        // Taken after the sleep, so the next frame's budget counts only its own
                        // work.
                        startMillis = System.currentTimeMillis();
                    } catch (Exception e) {
                        startMillis = System.currentTimeMillis();
                        rendering = false;
                        System.out.println("time out err:" + e);
                    }
                }
            }
        }
    }

    /**
     * Only mission numbers 1 to 5 are updated. mapLayer is used without a null check, so it must
     * be non-null whenever the screen is 0 and the mission is in range.
     */
    private void tickLevel() {
        // Other mission values skip both the map scroll and the level tick.
        if (GameConfig.mission == 1 || GameConfig.mission == 2 || GameConfig.mission == 3 || GameConfig.mission == 4 || GameConfig.mission == 5) {
            mapLayer.scroll(); //scrolling map
            if (levelScreen != null) {
                levelScreen.tick();
            }
        }
    }

    /**
     * Puts the cursor on the first letter, empties the name and then sets editingName, which
     * redirects both drawing and input to the overlay.
     */
    private void beginNameEntry(int mode) {
        cursorPos[0] = 0;
        cursorPos[1] = 0;
        enteredName = "";
        this.nameEntryMode = mode;
        editingName = true;
    }

    /**
     * Saves {name, points, mission} and then reloads the table, so bestScore always comes from row
     * 0 of the table as stored.
     */
    private void submitName() {
        // Cleared first so the overlay stops even though the screen change follows.
        editingName = false;
        String[] fields = new String[3];
        fields[0] = enteredName;
        // Points and mission are stored as decimal strings, matching how the table's column 1 is
        // parsed back.
        fields[1] = (GameConfig.points) + "";
        fields[2] = (GameConfig.mission) + "";
        midlet.saveScore(fields);
        state.scoreTable = midlet.loadScores();
        GameConfig.bestScore = Integer.parseInt(state.scoreTable[0][1]);

        System.out.println(fields[0] + "-" + fields[1] + "-" + fields[2] + "." + state.scoreTable[0][1]);
        // Mode 0 came from the game-over or ending screens and returns to the main menu; mode 1
        // came from the exit dialog and closes the app.
        if (nameEntryMode == 0) {
            changeScreen(15);
        } else if (nameEntryMode == 1) {
            midlet.destroyApp(false);
        }
    }

    private void tickSubScreen() {
        if (battleScene != null) {
            battleScene.update();
        }
    }

    private void tickInfo() {
        if (infoScreen != null) {
            infoScreen.update();
        }
    }

    /**
     * Overlays come first: name entry, then the message screen opened by askingExit; either one
     * hides the current screen. Any exception thrown while drawing a screen is logged and the
     * frame is dropped.
     */
    public void renderScreen(Graphics graphics) {
        // A paint that arrives while a frame is still marked as rendering draws nothing.
        if (rendering) {
            return;
        }
        rendering = true;
        if (editingName) {
            // Forcing redraw each frame makes drawBackground repaint the menu image under the
            // blinking letters every time.
            GameConfig.redraw = true;
            drawBackground(graphics);
            drawNameEntry(graphics);
            return;
        }
        if (GameConfig.askingExit) {
            // The background is drawn only when redraw is set, so the question text is laid over
            // the last image kept on screen.
            drawBackground(graphics);
            drawExitQuestion(graphics);
            return;
        }
        try {
            // Codes 124 and 127 are resolved by changeScreen and never reach this switch; any
            // other unlisted code draws nothing.
            switch (GameConfig.screen) {
                case 0:
                    drawPlayfield(graphics);
                    break;
                case 1:
                    drawBackground(graphics);
                    drawHighScoreTable(graphics);
                    drawRightLabel(graphics);
                    break;
                case 2:
                    drawBackground(graphics);
                    drawSettings(graphics);
                    drawRightLabel(graphics);
                    break;
                case 3:
                    drawBackground(graphics);
                    drawHelp(graphics);
                    drawHelpKeys(graphics);
                    break;
                case 4:
                    drawBackground(graphics);
                    drawCredits(graphics);
                    drawRightLabel(graphics);
                    break;
                case 10:
                    drawSplashLogo(graphics);
                    break;
                case 15:
                    drawMenuList(graphics);
                    break;
                case 99:
                    drawIntro(graphics);
                    break;
                case 125:
                    drawOptionsList(graphics);
                    break;
                case 126:
                    drawResult(graphics);
                    break;
                case 128:
                    drawGameOver(graphics);
                    break;
                case 129:
                    renderSubScreen(graphics, 0);
                    break;
                case 130:
                    renderSubScreen(graphics, 1);
                    break;
                case 131:
                    drawEnding(graphics);
                    break;
                case 234:
                    drawDifficultyMenu(graphics);
                    break;
                case 555:
                    drawSplashImage(graphics);
                    break;
                case 556:
                    drawSoundPrompt(graphics);
                    break;
                case 557:
                    drawLanguageMenu(graphics);
                    break;
            }
        } catch (Exception e) {
            System.out.println("render err:" + e + "." + GameConfig.screen);
        }
    }

    private void drawNameEntry(Graphics graphics) {

        // The trailing character blinks on the parity of frameNumber, which acts as a cursor after
        // the name.
        if (GameConfig.frameNumber % 2 < 1) {
            drawTextAligned(graphics, 1, enteredName + " ", GameConfig.screenWidth / 2, GameConfig.screenHeight / 4, Graphics.HCENTER | Graphics.TOP);
        } else {
            drawTextAligned(graphics, 1, enteredName + ".", GameConfig.screenWidth / 2, GameConfig.screenHeight / 4, Graphics.HCENTER | Graphics.TOP);
        }

        // Each row becomes one string of letters followed by spaces; on even frames the letter
        // under the cursor is shown as "." so it blinks. Row y is screenHeight/4 + 15 x (row + 2),
        // so on a 208 px screen row 0 sits at 52 + 30 = 82.
        for (int row = 0; row < letterGrid.length; row++) {
            String line = "";
            for (int column = 0; column < letterGrid[0].length; column++) {
                if (column == cursorPos[0] && row == cursorPos[1]) {
                    if (GameConfig.frameNumber % 2 == 0) {
                        line = line + ". ";
                    } else {
                        line = line + letterGrid[row][column] + " ";
                    }
                } else {
                    line = line + letterGrid[row][column] + " ";
                }
            }
            drawTextAligned(graphics, 1, line, GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + 15 * (row + 2), Graphics.HCENTER | Graphics.TOP);
        }
        // Left label is descriptions[12], right label descriptions[11]; in keyPressed left soft
        // key or '*' deletes and right soft key or '#' submits.
        drawAltSoftKeys(graphics);
    }

    private void drawExitQuestion(Graphics graphics) {
        // Text is wrapped to screenWidth - 30 (146 px on the 176 px screen) and starts at the
        // vertical middle.
        drawWrappedText(graphics, 0, state.descriptions[8], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, GameConfig.screenWidth - 30,
                GameConfig.screenHeight, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(graphics);
    }

    private void drawEnding(Graphics graphics) {
        // Set on entry so drawWrappedText and the rest draw every frame; cleared again once the
        // page is complete.
        GameConfig.redraw = true;
        if (true != false) {
            try {
                // The whole screen is blacked out each frame before the text, so moving the text
                // between pages leaves no trace.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The text y-position depends on the ending page: 120 for page 0, 80 for page 1.
                if (endingPage == (byte) 0) {
                    drawWrappedText(graphics, 0, state.endingText, GameConfig.screenWidth / 2, 120,
                            GameConfig.screenWidth - 3, GameConfig.screenHeight - 10, Graphics.HCENTER | Graphics.TOP);
                } else if (endingPage == (byte) 1) {
                    drawWrappedText(graphics, 0, state.endingText, GameConfig.screenWidth / 2, 80,
                            GameConfig.screenWidth - 3, GameConfig.screenHeight - 10, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The header image is drawn after the text, at the top centre, and the clip is
                // reset first because drawBitmapText restores whatever clip it found.
                graphics.drawImage(imageBank.imgHud, GameConfig.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(55, 35, 25);
                // Bottom bar spans glyphHeight + 4 px; with glyphHeight 9 it starts at 208 - 13 =
                // 195.
                graphics.fillRect(0, GameConfig.screenHeight - glyphHeight - 4, GameConfig.screenWidth, glyphHeight + 4);
                // On page 0 four red lines of 9, 7, 5 and 3 px form a downward triangle; the down
                // key is what moves to page 1.
                if (endingPage == (byte) 0) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(GameConfig.screenWidth / 2 - 4, GameConfig.screenHeight - 8, GameConfig.screenWidth / 2 + 4, GameConfig.screenHeight - 8);
                    graphics.drawLine(GameConfig.screenWidth / 2 - 3, GameConfig.screenHeight - 7, GameConfig.screenWidth / 2 + 3, GameConfig.screenHeight - 7);
                    graphics.drawLine(GameConfig.screenWidth / 2 - 2, GameConfig.screenHeight - 6, GameConfig.screenWidth / 2 + 2, GameConfig.screenHeight - 6);
                    graphics.drawLine(GameConfig.screenWidth / 2 - 1, GameConfig.screenHeight - 5, GameConfig.screenWidth / 2 + 1, GameConfig.screenHeight - 5);
                }
                drawTextAligned(graphics, 0, state.nextText, GameConfig.screenWidth - 3, GameConfig.screenHeight - 10,
                        Graphics.RIGHT | Graphics.TOP);
                System.gc();
                GameConfig.redraw = false;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Numbers 1 and 2 shown here match the '1' and '2' keys handled for screen 557.
     */
    private void drawLanguageMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        drawTextAligned(graphics, 0, "LANGUAGE", GameConfig.screenWidth / 2, 4, Graphics.HCENTER | Graphics.TOP);
        drawTextAligned(graphics, 0, "1.English", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 32, Graphics.HCENTER | Graphics.TOP);
        drawTextAligned(graphics, 0, "2.German", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 16, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // The question is optionLabels[0] with a question mark; left soft key or '*' answers with
        // sound on, right soft key or '#' with sound off.
        String text = GameConfig.optionLabels[0] + "?";
        drawTextAligned(graphics, 0, text, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(graphics);
    }

    /**
     * Bottom bar with descriptions[0] left-aligned at x 0 and descriptions[1] right-aligned at the
     * screen edge; text starts 2 px below the bar top.
     */
    private void drawSoftKeys(Graphics graphics) {
        graphics.setColor(55, 35, 25);
        graphics.fillRect(0, GameConfig.screenHeight - glyphHeight - 4, GameConfig.screenWidth, glyphHeight + 4);
        drawTextAligned(graphics, 0, state.descriptions[0], 0, GameConfig.screenHeight - glyphHeight - 2,
                Graphics.LEFT | Graphics.TOP);
        drawTextAligned(graphics, 0, state.descriptions[1], GameConfig.screenWidth, GameConfig.screenHeight - glyphHeight - 2,
                Graphics.RIGHT | Graphics.TOP);
    }

    private void drawAltSoftKeys(Graphics graphics) {
        graphics.setColor(55, 35, 25);
        graphics.fillRect(0, GameConfig.screenHeight - glyphHeight - 4, GameConfig.screenWidth, glyphHeight + 4);
        drawTextAligned(graphics, 0, state.descriptions[12], 0, GameConfig.screenHeight - glyphHeight - 2,
                Graphics.LEFT | Graphics.TOP);
        drawTextAligned(graphics, 0, state.descriptions[11], GameConfig.screenWidth, GameConfig.screenHeight - glyphHeight - 2,
                Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Bar with only a right label, descriptions[5], which the right soft key or '#' acts on.
     */
    private void drawRightLabel(Graphics graphics) {
        graphics.setColor(55, 35, 25);
        graphics.fillRect(0, GameConfig.screenHeight - glyphHeight - 4, GameConfig.screenWidth, glyphHeight + 4);
        drawTextAligned(graphics, 0, state.descriptions[5], GameConfig.screenWidth, GameConfig.screenHeight - glyphHeight - 2,
                Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Bar with descriptions[4] on the left for the page toggle and descriptions[5] on the right
     * for going back.
     */
    private void drawHelpKeys(Graphics graphics) {
        graphics.setColor(55, 35, 25);
        graphics.fillRect(0, GameConfig.screenHeight - glyphHeight - 4, GameConfig.screenWidth, glyphHeight + 4);
        drawTextAligned(graphics, 0, state.descriptions[4], 0, GameConfig.screenHeight - glyphHeight - 2,
                Graphics.LEFT | Graphics.TOP);
        drawTextAligned(graphics, 0, state.descriptions[5], GameConfig.screenWidth, GameConfig.screenHeight - glyphHeight - 2,
                Graphics.RIGHT | Graphics.TOP);
    }

    private void drawSplashImage(Graphics graphics) {
        // 16777215 is 0xFFFFFF, so the splash image is centred on a white screen.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        try {
            // A failure drawing the image is only logged; the white screen remains.
            graphics.drawImage(imageBank.imgBG, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception e) {
            System.out.println("err byte" + e);
        }
        System.gc();
    }

    /**
     * Key codes: -1/-2/-3/-4 move up/down/left/right, as the cursor handling shows; -5 selects; -6
     * and -7 are the left and right soft keys, usually paired with '*' (42) and '#' (35); 50, 52,
     * 53, 54 and 56 are the digit keys 2, 4, 5, 6 and 8.
     */
    public void keyPressed(int keyCode) {
        // With initialLives 0, '#' (35) toggles lifeLoss on every screen, before the name-entry
        // and screen-specific handling below.
        if (GameConfig.initialLives == 0 && keyCode == 35) {
            if (GameConfig.lifeLoss == 0) {
                GameConfig.lifeLoss = 1;
            } else {
                GameConfig.lifeLoss = 0;
            }
        }
        if (editingName) {
            // Bounds come from the grid itself, so changing letterGrid's shape needs no change
            // here.
            int length = letterGrid[0].length;
            int rows = letterGrid.length;
            if (keyCode == -3) {
                if (cursorPos[0] > 0) {
                    cursorPos[0]--;
                }
            } else if (keyCode == -4) {
                if (cursorPos[0] < length - 1) {
                    cursorPos[0]++;
                }
            } else if (keyCode == -1) {
                if (cursorPos[1] > 0) {
                    cursorPos[1]--;
                }
            } else if (keyCode == -2) {
                if (cursorPos[1] < rows - 1) {
                    cursorPos[1]++;
                }
            } else if (keyCode == -5) {
                // Appends the letter under the cursor while the name is shorter than 4 characters;
                // further presses are ignored.
                if (enteredName.length() < 4) {
                    enteredName = enteredName + letterGrid[cursorPos[1]][cursorPos[0]];
                }
            } else if (keyCode == -6 || keyCode == 42) {
                // Deleting from an empty name does nothing.
                if (enteredName.length() > 0) {
                    enteredName = enteredName.substring(0, enteredName.length() - 1);
                }
            } else if (keyCode == -7 || keyCode == 35) {
                // Submitting is allowed with any length, including an empty name.
                submitName();
            }
            return;
        }
        if (GameConfig.askingExit) {
            // Confirming from the in-game menu 125 first asks for a name (mode 1, which closes the
            // app after saving); from any other screen the app closes at once.
            if (keyCode == -6 || keyCode == 42) {
                if (GameConfig.screen == 125) {
                    beginNameEntry(1);
                }else{
                    midlet.destroyApp(false);
                }
                GameConfig.redraw = true;
            } else if (keyCode == -7 || keyCode == 35) {
                // Cancelling only clears the flag; redraw brings the previous screen's background
                // back.
                GameConfig.askingExit = false;
                GameConfig.redraw = true;
            }
            return;
        }

        switch (GameConfig.screen) {
            case 0: //playing game
                levelScreen.keyPressed(keyCode);
                // Right soft key with initialLives 0 ends the mission.
                if (GameConfig.initialLives == 0 && keyCode == -7) {
                    endMission(GameConfig.mission);
                }
                break;
            case 1: //high score table
                // 124 is resolved by changeScreen to the main menu or the in-game menu, depending
                // on where this screen was opened from.
                if (keyCode == -7 || keyCode == 35) {
                    GameConfig.selectedItem = 1;
                    changeScreen(124);
                }
                break;
            case 2: //language
                if (keyCode == -7 || keyCode == 35) {
                    // pageRow 0 is the language row and 1 the sound row; it is reset so the next
                    // screen starts from its first row.
                    GameConfig.pageRow = 0;
                    GameConfig.selectedItem = 2;
                    // The chosen language is saved and its texts reloaded only on leaving, not on
                    // each change.
                    midlet.saveLanguage();
                    state.loadLanguage(GameConfig.languageIndex);
                    changeScreen(124);
                } else if (keyCode == -2 || keyCode == 56) {
                    if (GameConfig.pageRow >= 0 && GameConfig.pageRow < 1) {
                        GameConfig.pageRow++;
                    }
                } else if (keyCode == -1 || keyCode == 50) {
                    if (GameConfig.pageRow <= 1 && GameConfig.pageRow > 0) {
                        GameConfig.pageRow--;
                    }
                } else if (keyCode == -5 || keyCode == 53) {
                    if (GameConfig.pageRow == 0) {
                        // languageIndex cycles 1, 2, 1: from 2 it becomes 3 and wraps back to 1.
                        GameConfig.languageIndex++;
                        if (GameConfig.languageIndex == 3) {
                            GameConfig.languageIndex = 1;
                        }
                        GameConfig.redraw = true;
                    } else if (GameConfig.pageRow == 1) {
                        // Switching sound on replays musicTrack, the last track asked for, rather
                        // than starting a new one.
                        GameConfig.soundOn = !GameConfig.soundOn;
                        if (GameConfig.soundOn) {
                            playMusic(musicTrack, true);
                        } else {
                            stopMusic();
                        }
                        GameConfig.redraw = true;
                    }
                }
                break;
            case 3://help
                // Right soft key or '#' goes back; left soft key or '*' flips between the text
                // page 0 and the icon grid page 1 and puts the grid cursor on the first cell.
                if (keyCode == -7 || keyCode == 35) {
                    inputTicks = 0;
                    changeScreen(124);
                }else if (keyCode == -6 || keyCode == 42) {
                    inputTicks = 0;
                    if (GameConfig.pageRow == 0) {
                        GameConfig.pageRow = 1;
                    } else {
                        GameConfig.pageRow = 0;
                    }
                    GameConfig.helpCell = 0;
                    GameConfig.redraw = true;
                    return;
                }
                // Page 1 is a 2 x 5 grid of cells 0 to 9; up and down move by 5 and wrap, so up
                // from cell 3 gives -2 and then 8, and right from 9 wraps to 0.
                if (GameConfig.pageRow == 1) {
                    if (keyCode == -1 || keyCode == 50) {
                        GameConfig.helpCell = GameConfig.helpCell - 5;
                        if (GameConfig.helpCell < 0) {
                            GameConfig.helpCell += 10;
                        }
                    } else if (keyCode == -2 || keyCode == 56) {
                        GameConfig.helpCell = GameConfig.helpCell + 5;
                        if (GameConfig.helpCell > 9) {
                            GameConfig.helpCell -= 10;
                        }
                    } else if (keyCode == -3 || keyCode == 52) {
                        GameConfig.helpCell--;
                        if (GameConfig.helpCell < 0) {
                            GameConfig.helpCell = 9;
                        }
                    } else if (keyCode == -4 || keyCode == 54) {
                        GameConfig.helpCell++;
                        if (GameConfig.helpCell > 9) {
                            GameConfig.helpCell = 0;
                        }
                    }

                    GameConfig.redraw = true;
                }
                break;
            case 4: //credit
                if (keyCode == -7 || keyCode == 35) {
                    GameConfig.selectedItem = 4;
                    changeScreen(124);
                }
                break;
            // Any key skips the rest of the splash countdown.
            case 10:
                changeScreen(15);
                break;
            case 15: //Main menu
                // selectedItem wraps within 0 to 5, so up from 0 goes to -1 and then 5.
                if (keyCode == -2) {
                    GameConfig.selectedItem++;
                    if (GameConfig.selectedItem > 5) {
                        GameConfig.selectedItem = 0;
                    } else if (GameConfig.selectedItem < 0) {
                        GameConfig.selectedItem = 5;
                    }
                } else if (keyCode == -1) {
                    GameConfig.selectedItem--;
                    if (GameConfig.selectedItem > 5) {
                        GameConfig.selectedItem = 0;
                    } else if (GameConfig.selectedItem < 0) {
                        GameConfig.selectedItem = 5;
                    }
                } else if (keyCode == -5) {
                    GameConfig.pageRow = 0;
                    // Item 0 clears points and opens the difficulty menu, item 5 opens the exit
                    // dialog, and items 1 to 4 are the screen codes themselves: high scores,
                    // settings, help and credits.
                    if (GameConfig.selectedItem == 0) {
                        GameConfig.points = 0;
                        changeScreen(234);
                    } else if (GameConfig.selectedItem >= 1 && GameConfig.selectedItem < 6) {
                        if (GameConfig.selectedItem == 5) {
                            GameConfig.askingExit = true;
                            GameConfig.redraw = true;
                        } else {
                            changeScreen(GameConfig.selectedItem);
                        }
                    }
                }
                break;
            case 99: //Intro
                if (keyCode == -7) {
                    // Intro phase 0 is skipped by pushing revealSize to the full image width so the
                    // reveal ends on the next draw; in phase 1 the right soft key moves on to
                    // loading.
                    if (GameConfig.introPhase == 0) {
                        GameConfig.revealSize = imageBank.imgFont.getWidth();
                    } else if (GameConfig.introPhase == 1) {
                        GameConfig.introPhase = 2;
                        introPage = 0;
                    }
                } else if (keyCode == -2) {
                    // Down only turns to page 1 and never back.
                    if (GameConfig.introPhase == 1 && introPage == 0) {
                        introPage = (byte) 1;
                    }
                }
                break;
            case 234:
                // Select starts a new game: texts and state are reset, the intro is put in its
                // reveal phase and track 4 starts.
                if (keyCode == -5) {
                    GameConfig.introPhase = 0;
                    state.resetGame();
                    musicTrack = 4;
                    playMusic(4, true);
                    changeScreen(99);
                } else if (keyCode == -2 || keyCode == 56) {
                    // Difficulty is clamped to 0..2, matching the three labels drawn by
                    // drawDifficultyMenu.
                    if (GameConfig.difficulty < 2) {
                        GameConfig.difficulty++;
                    }
                    GameConfig.redraw = true;
                } else if (keyCode == -1 || keyCode == 50) {
                    if (GameConfig.difficulty > 0) {
                        GameConfig.difficulty--;
                    }
                    GameConfig.redraw = true;
                }
                break;
            case 125:
                // Same wrapping as the main menu; here item 0 resumes play through the pseudo code
                // 127.
                if (keyCode == -2) {
                    GameConfig.selectedItem++;
                    if (GameConfig.selectedItem > 5) {
                        GameConfig.selectedItem = 0;
                    } else if (GameConfig.selectedItem < 0) {
                        GameConfig.selectedItem = 5;
                    }
                } else if (keyCode == -1) {
                    GameConfig.selectedItem--;
                    if (GameConfig.selectedItem > 5) {
                        GameConfig.selectedItem = 0;
                    } else if (GameConfig.selectedItem < 0) {
                        GameConfig.selectedItem = 5;
                    }
                } else if (keyCode == -5) {
                    GameConfig.pageRow = 0;
                    if (GameConfig.selectedItem == 0) {
                        changeScreen(127);
                    } else if (GameConfig.selectedItem >= 1 && GameConfig.selectedItem < 6) {
                        if (GameConfig.selectedItem == 5) {
                            GameConfig.askingExit = true;
                            GameConfig.redraw = true;
                        } else {
                            changeScreen(GameConfig.selectedItem);
                        }
                    }

                }
                break;
            case 126:
                // Any key works; the next drawResult call sees phaseFlag 2 and starts the next
                // mission.
                GameConfig.redraw = true;
                phaseFlag = 2;
                break;
            case 128:
                // Any key on the game-over screen opens name entry, which returns to the main menu
                // afterwards.
                beginNameEntry(0);
                break;
            case 129:
                if (battleScene != null) {
                    battleScene.onKeyPressed(keyCode);
                }
                break;
            case 130:
                if (infoScreen != null) {
                    infoScreen.onKeyPressed(keyCode);
                }
                break;
            case 556:
                if (keyCode == -6 || keyCode == 42) {
                    GameConfig.soundOn = true;
                    startSplash();
                } else if (keyCode == -7 || keyCode == 35) {
                    GameConfig.soundOn = false;
                    startSplash();
                }
                break;
            case 555: //Splash image
                changeScreen(10);
                break;
            case 131:
                // Track 2 is requested on every key press while page 0 is shown.
                if (endingPage == (byte) 0) {
                    playMusic(2, true);
                }
                if (keyCode == -2) {
                    if (endingPage == (byte) 0) {
                        GameConfig.redraw = true;
                        endingPage = (byte) 1;
                    }
                } else if (keyCode == 35) {
                    // '#' resets the page for a later ending and opens name entry in mode 0.
                    endingPage = (byte) 0;
                    beginNameEntry(0);
                }
                break;
            case 557: //Language
                // The character literals compare against the key codes for the digit keys '1' (49)
                // and '2' (50).
                if (keyCode == '1') {
                    GameConfig.languageIndex = 1;
                    state.loadLanguage(GameConfig.languageIndex);
                    midlet.saveLanguage();
                    changeScreen(556);
                } else if (keyCode == '2') {
                    GameConfig.languageIndex = 2;
                    state.loadLanguage(GameConfig.languageIndex);
                    midlet.saveLanguage();
                    changeScreen(556);
                }
                break;
        }
    }

    /**
     * Releases are passed on only to the three screens with their own objects, each checked for
     * null.
     */
    public void keyReleased(int keyCode) {
        if (GameConfig.screen == 0) {
            if (levelScreen != null) {
                levelScreen.keyReleased(keyCode);
            }
        } else if (GameConfig.screen == 129) {
            if (battleScene != null) {
                battleScene.onKeyReleased(keyCode);
            }
        } else if (GameConfig.screen == 130) {
            if (infoScreen != null) {
                infoScreen.onKeyReleased(keyCode);
            }
        }
    }

    /**
     * All screen objects and the map are dropped before the result screen is shown; phaseFlag 0
     * makes the result wait for a key.
     */
    public void endMission(int mission) {
        battleScene = null;
        infoScreen = null;
        levelScreen = null;
        mapLayer = null;
        System.gc();
        phaseFlag = 0;
        changeScreen(126);
        scores = new int[5];
        scores[0] = mission;
    }

    /**
     * Records the previous screen in GameConfig.previousScreen, forces a full redraw, and resolves
     * the pseudo codes 124 and 127 into real screens.
     */
    public void changeScreen(int screen) {
        // 124 means "back": main menu if coming from it, otherwise the in-game menu
        if (screen == 124) {
            if (GameConfig.previousScreen == 15) {
                screen = 15;
            } else {
                screen = 125;
            }
        }
        // Code 0 skips both branches; callers that switch to the playfield build mapLayer
        // themselves beforehand.
        if (screen != 0) {
            if (screen == 127) {
                // Resume order is battle scene, then info screen, then the map of the current
                // mission; levelScreen is kept, so play resumes where it stopped.
                if (battleScene != null) {
                    musicTrack = 4;
                    playMusic(4, true);
                    screen = 129;
                } else if (infoScreen != null) {
                    musicTrack = 4;
                    playMusic(4, true);
                    screen = 130;
                } else {
                    mapLayer = new MapLayer(imageBank);
                    mapLayer.loadMission(GameConfig.mission);
                    screen = 0;
                }
            } else if (screen == 125 || screen == 15 || screen == 126) {
                // Leaving for a menu, result or game-over screen drops the map, and
                // serviceRepaints lets any pending paint finish first.
                mapLayer = null;
                System.gc();
                serviceRepaints();
            }
        }
        // GameConfig.previousScreen is written only here, so it always holds the screen that was
        // shown before the latest change.
        GameConfig.previousScreen = GameConfig.screen;
        GameConfig.screen = screen;
        GameConfig.redraw = true;
        System.gc();
        return;
    }

    /**
     * Called when a shooter stage ends. The map is rebuilt, and track 6 is chosen when all stages are
     * done, otherwise track 3. levelScreen must be non-null.
     */
    public void endStage() {
        battleScene = null;
        infoScreen = null;
        System.gc();
        // The map of the current mission is rebuilt because the sub-screen ran without it.
        mapLayer = new MapLayer(imageBank);
        mapLayer.loadMission(GameConfig.mission);
        if (levelScreen.stageIndex == levelScreen.stages.length) {
            musicTrack = 6;
            playMusic(6, true);
        } else {
            musicTrack = 3;
            playMusic(3, true);
        }
        changeScreen(0);
        // Signals the loop that the screen switched, so it stops waiting on rendering.
        screenChanged = true;
    }

    /**
     * changeScreen runs before the object is built, and 129 or 130 passes through it unchanged
     * because only 124 and 127 are rewritten.
     */
    public void openSubScreen(int screen) {
        System.gc();
        changeScreen(screen);
        if (screen == 129) {
            battleScene = new BattleScene(this, imageBank);
            battleScene.hook();
        } else if (screen == 130) {
            infoScreen = new InfoScreen(this, imageBank);
            infoScreen.placePlayer();
        }
        screenChanged = true;
    }

    private void drawBackground(Graphics graphics) {
        System.gc();
        // redraw works as a dirty flag: the background is drawn only on the first frame
        // after a change, and the static screens rely on the image being kept between frames.
        if (GameConfig.redraw) {
            try {
                graphics.drawImage(imageBank.imgMenu, 0, 0, Graphics.LEFT | Graphics.TOP);
            } catch (Exception e) {
                // A failed draw shows an alert through the midlet with the exception text.
                midlet.showAlert(e + ".create");
            }
            System.gc();
        }
    }

    /**
     * Drops every screen object and the map before building new ones; missions above 5 go to the
     * ending screen 131 with track 5 instead.
     */
    public void startLevel(int mission) {
        battleScene = null;
        infoScreen = null;
        mapLayer = null;
        levelScreen = null;
        System.gc();
        if (mission > 5) {
            musicTrack = 5;
            playMusic(5, true);
            changeScreen(131);
            return;
        }
        GameConfig.mission = mission;
        if (mission == 1) {
            // Game images are loaded here only for mission 1; missions 2 to 5 build their
            // LevelScreen from the images already loaded.
            imageBank.loadGameImages(mission);
            levelScreen = new LevelScreen(this, imageBank, resources.mission1);
        } else if (mission == 2) {
            levelScreen = new LevelScreen(this, imageBank, resources.mission2);
        } else if (mission == 3) {
            levelScreen = new LevelScreen(this, imageBank, resources.mission3);
        } else if (mission == 4) {
            levelScreen = new LevelScreen(this, imageBank, resources.mission4);
        } else if (mission == 5) {
            levelScreen = new LevelScreen(this, imageBank, resources.mission5);
        }
        mapLayer = new MapLayer(imageBank);
        mapLayer.loadMission(mission);
        GameConfig.mission = mission;
        // The map must exist before this switch, because changeScreen(0) does not build one.
        changeScreen(0);
    }

    public void drawResult(Graphics graphics) {
        if (GameConfig.redraw) {
            drawBackground(graphics);
            GameConfig.redraw = false;
        }
        // Lines sit at screenHeight/4 + k x screenHeight/13; on a 208 px screen, k = 2, 3 and 5
        // give y 84, 100 and 132.
        drawTextAligned(graphics, 0, state.missionText + " " + GameConfig.mission + " " + state.descriptions[12],
                GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + 2 * GameConfig.screenHeight / 13, Graphics.HCENTER | Graphics.TOP);
        drawTextAligned(graphics, 0, state.descriptions[9] + ": " + GameConfig.points,
                GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + 3 * GameConfig.screenHeight / 13, Graphics.HCENTER | Graphics.TOP);
        drawTextAligned(graphics, 1, state.pressKeyText,
                GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + 5 * GameConfig.screenHeight / 13, Graphics.HCENTER | Graphics.TOP);
        // Next mission is (mission % 10) + 1, so mission 3 leads to 4 and mission 5 leads to 6,
        // which startLevel turns into the ending.
        if (phaseFlag == 2) {
            startLevel((GameConfig.mission % 10) + 1);
        }
    }

    public void drawMenuList(Graphics graphics) {
        if (GameConfig.redraw) {
            drawBackground(graphics);
            GameConfig.redraw = false;
        }
        // Entries are spaced screenHeight/13 apart (16 px on 208), and the selected one uses font
        // sheet 1.
        for (int index = 0; index < GameConfig.menuLabels.length; index++) {
            if (index == GameConfig.selectedItem) {
                drawTextAligned(graphics, 1, GameConfig.menuLabels[index],
                        GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + index * GameConfig.screenHeight / 13, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawTextAligned(graphics, 0, GameConfig.menuLabels[index],
                        GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + index * GameConfig.screenHeight / 13, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public void drawOptionsList(Graphics graphics) {
        if (GameConfig.redraw) {
            drawBackground(graphics);
            GameConfig.redraw = false;
        }
        // Same layout as the main menu but left-aligned at a third of the screen width.
        for (int index = 0; index < GameConfig.shortLabels.length; index++) {
            if (index == GameConfig.selectedItem) {
                drawTextAligned(graphics, 1, GameConfig.shortLabels[index],
                        GameConfig.screenWidth / 3, GameConfig.screenHeight / 4 + index * GameConfig.screenHeight / 13, Graphics.LEFT | Graphics.TOP);
            } else {
                drawTextAligned(graphics, 0, GameConfig.shortLabels[index],
                        GameConfig.screenWidth / 3, GameConfig.screenHeight / 4 + index * GameConfig.screenHeight / 13, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public void drawHelp(Graphics graphics) {
        int index;
        int cellWidth;
        int cellHeight;
        int cellSize;
        // Drawn only when redraw is set; later frames keep the image until a key sets redraw
        // again.
        if (GameConfig.redraw) {
            if (GameConfig.pageRow == 0) {
                drawWrappedText(graphics, 0, GameConfig.hintText, GameConfig.screenWidth / 2, 15, GameConfig.screenWidth * 4 / 5,
                        GameConfig.screenHeight * 4 / 5, Graphics.HCENTER | Graphics.TOP);
                GameConfig.redraw = false;
                return;
            } else if (GameConfig.pageRow == 1) {
                index = 0;
                // Grid columns are screenWidth/2/5 + 2 apart and rows 20 px apart; on a 176 x 208
                // screen that is 19 px, so cell c sits at x 44 + 19 x (c % 5) and y 52 + 20 x (c /
                // 5).
                cellWidth = GameConfig.screenWidth / 2 / 5 + 2;
                cellHeight = 18;
                cellSize = 18;
                // A white box goes behind the selected cell and a yellow (0xFFFF00) outline around
                // it before the icons are drawn on top.
                graphics.setColor(16777215);
                graphics.fillRect(GameConfig.screenWidth / 4 + cellWidth * (GameConfig.helpCell % 5) - 1, GameConfig.screenHeight / 4 + (GameConfig.helpCell / 5) * 20 - 1, cellHeight, cellSize + 1);
                graphics.setColor(16776960);
                graphics.drawRect(GameConfig.screenWidth / 4 + cellWidth * (GameConfig.helpCell % 5), GameConfig.screenHeight / 4 + (GameConfig.helpCell / 5) * 20 - 2, cellHeight, cellSize + 3);
                int imageIndex = 0;
                for (int cell = 0; cell < 10; cell++) {
                    int cellRow = cell / 5;
                    int cellColumn = cell % 5;
                    // Maps each grid cell to an index in ImageLoader.item; the order is fixed here and
                    // must match the messages order.
                    if (cell == 0) {
                        imageIndex = 6;
                    } else if (cell == 1) {
                        imageIndex = 0;
                    } else if (cell == 2) {
                        imageIndex = 1;
                    } else if (cell == 3) {
                        imageIndex = 2;
                    } else if (cell == 4) {
                        imageIndex = 3;
                    } else if (cell == 5) {
                        imageIndex = 5;
                    } else if (cell == 6) {
                        imageIndex = 7;
                    } else if (cell == 7) {
                        imageIndex = 9;
                    } else if (cell == 8) {
                        imageIndex = 8;
                    } else if (cell == 9) {
                        imageIndex = 10;
                    }
                    graphics.drawImage(imageBank.item[imageIndex],
                            GameConfig.screenWidth / 4 + cellWidth * cellColumn,
                            GameConfig.screenHeight / 4 + cellRow * 20, Graphics.LEFT | Graphics.TOP);
                }
                // The text of the selected cell is drawn below the grid from GameConfig.messages,
                // indexed by the same cell number.
                drawWrappedText(graphics, 0, GameConfig.messages[GameConfig.helpCell], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 + 4, GameConfig.screenWidth * 3 / 5, GameConfig.screenHeight * 4 / 5, Graphics.HCENTER | Graphics.TOP);
                GameConfig.redraw = false;
                return;
            }
            return;
        }
    }

    public void drawSettings(Graphics graphics) {
        if (GameConfig.redraw) {
            GameConfig.redraw = false;
        }
        int fontIdx = 0;
        // The row given by pageRow is drawn with font sheet 1 to mark it as selected.
        if (GameConfig.pageRow == 0) {
            fontIdx = 1;
        }
        // Only language indices 1 and 2 have a label; any other value draws no language row.
        switch (GameConfig.languageIndex) {
            case 1:
                drawTextAligned(graphics, fontIdx, "English", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 16, Graphics.HCENTER | Graphics.TOP);
                break;
            case 2:
                drawTextAligned(graphics, fontIdx, "German", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2 - 16, Graphics.HCENTER | Graphics.TOP);
                break;
        }
        fontIdx = 0;
        if (GameConfig.pageRow == 1) {
            fontIdx = 1;
        }
        // The sound row joins optionLabels[0] with optionLabels[2] when sound is on or
        // optionLabels[3] when it is off.
        if (GameConfig.soundOn) {
            drawTextAligned(graphics, fontIdx, GameConfig.optionLabels[0] + " " + GameConfig.optionLabels[2], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            drawTextAligned(graphics, fontIdx, GameConfig.optionLabels[0] + " " + GameConfig.optionLabels[3], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawDifficultyMenu(Graphics graphics) {
        if (GameConfig.redraw) {
            drawBackground(graphics);
            int fontIdx = 0;
            // optionLabels[4] is the title; labels 5, 6 and 7 match difficulty 0, 1 and 2, placed
            // a tenth of the screen height apart.
            drawTextAligned(graphics, fontIdx, GameConfig.optionLabels[4], GameConfig.screenWidth / 2, GameConfig.screenHeight / 4,
                    Graphics.HCENTER | Graphics.TOP);
            fontIdx = 0;
            if (GameConfig.difficulty == 0) {
                fontIdx = 1;
            }
            drawTextAligned(graphics, fontIdx, GameConfig.optionLabels[5], GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + GameConfig.screenHeight / 10,
                    Graphics.HCENTER | Graphics.TOP);
            fontIdx = 0;
            if (GameConfig.difficulty == 1) {
                fontIdx = 1;
            }
            drawTextAligned(graphics, fontIdx, GameConfig.optionLabels[6], GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + GameConfig.screenHeight * 2 / 10,
                    Graphics.HCENTER | Graphics.TOP);
            fontIdx = 0;
            if (GameConfig.difficulty == 2) {
                fontIdx = 1;
            }
            drawTextAligned(graphics, fontIdx, GameConfig.optionLabels[7], GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + GameConfig.screenHeight * 3 / 10,
                    Graphics.HCENTER | Graphics.TOP);
            GameConfig.redraw = false;
        }
    }

    public void drawHighScoreTable(Graphics graphics) {
        if (GameConfig.redraw) {
            drawTextAligned(graphics, 1, GameConfig.menuLabels[1], GameConfig.screenWidth / 2, GameConfig.screenHeight / 4,
                    Graphics.HCENTER | Graphics.TOP);
            // Without saved scores only descriptions[10] is shown under the title.
            if (!midlet.hasSavedScores()) {
                drawTextAligned(graphics, 0, state.descriptions[10],
                        GameConfig.screenWidth / 2, GameConfig.screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
            } else {
                int rowCount = state.scoreTable.length;
                drawTextAligned(graphics, 1, state.nameText + " " + state.missionText + " " + state.descriptions[9],
                        GameConfig.screenWidth / 5, GameConfig.screenHeight / 3, Graphics.LEFT | Graphics.TOP);
                // Draws rows 0 through rowCount - 2, so the table's last row is not shown.
                for (int row = 0; row < rowCount - 1; row++) {
                    String name = state.scoreTable[row][0];
                    // Names shorter than 7 characters are padded with spaces so the columns line
                    // up; "ABC" with mission 3 and 1200 points gives "1. ABC    -3-  1200".
                    if (name.length() < 7) {
                        int padding = 7 - name.length();
                        for (int space = 0; space < padding; space++) {
                            name = name + " ";
                        }
                    }
                    drawTextAligned(graphics, 0, (row + 1) + ". " + name + "-" + state.scoreTable[row][2] + "-  " + state.scoreTable[row][1],
                            GameConfig.screenWidth / 5, GameConfig.screenHeight / 3 + (row + 1) * 15,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
            GameConfig.redraw = false;
        }
    }

    private void drawCredits(Graphics graphics) {
        if (GameConfig.redraw) {
            // Credits are wrapped inside a 5 px margin and drawn once per redraw.
            drawWrappedText(graphics, 0, state.creditsText, 5, 10, GameConfig.screenWidth - 10, GameConfig.screenHeight - 10,
                    Graphics.LEFT | Graphics.TOP);
            GameConfig.redraw = false;
        }
    }

    /**
     * which 0 paints the battle scene and 1 the info screen, each only if it exists.
     */
    private void renderSubScreen(Graphics graphics, int which) {
        if (which == 0) {
            if (battleScene != null) {
                battleScene.paint(graphics);
            }
        } else if (which == 1 && infoScreen != null) {
            infoScreen.paint(graphics);
        }
    }

    /**
     * Track 3 becomes track 7 on even missions. musicTrack is updated so a later re-enable of
     * sound plays the same track.
     */
    public void playMusic(int track, boolean loop) {
        if (track == 3) {
            if (GameConfig.mission % 2 == 0) {
                musicTrack = 7;
                track = 7;
            }
        }
        // The track choice is made even with sound off, so musicTrack stays correct for a later
        // re-enable.
        if (GameConfig.soundOn) {
            music.playTrack(track, loop);
        }
    }

    public void stopMusic() {
        music.stop();
    }

    /**
     * Reads up to 1024 bytes of the resource, decodes them and collects the characters between
     * each pair of '|' marks as one charMap row; "|ABC|" fills charMap[0][0..2] with A, B and C.
     * Any exception, such as a missing resource, is logged and leaves charMap as far as it got.
     */
    public void loadCharMap(String filepath) {
        int lineCount = 0;
        try {
            byte[] data = new byte[1024];
            InputStream stream = getClass().getResourceAsStream(filepath);
            int length = 0, n;
            // Reads until the buffer is full or the stream ends; unused buffer bytes stay 0, and
            // the decoded NUL characters are removed by trim.
            while (length < data.length && (n = stream.read(data, length, data.length - length)) > 0) {
                length += n;
            }
            String text = decodeUtf8(data);
            text = text.trim();
            stream.close();
            stream = null;
            String[] settings = new String[30];
            int total = 0;
            int characters = 0;
            boolean isReading = false;
            int index = 0;
            while (index < text.length()) {
                String character = text.substring(index, index + 1);
                // Each '|' toggles reading; a closing '|' finishes the current row, so text
                // outside a pair of bars is ignored.
                if (character.equals("|")) {
                    if (!isReading) {
                        isReading = true;
                    } else {
                        isReading = false;
                        characters = 0;
                        total++;
                    }
                } else if (isReading) {
                    settings[total] = settings[total] + character;
                }
                index++;
            }
            for (int i = 0; i < total; i++) {
                // entries start out null, so each collected line begins with "null"
                settings[i] = settings[i].substring(4, settings[i].length());
                // Characters are copied left to right, so a row shorter than 29 leaves the
                // remaining built-in entries in place.
                for (int j = 0; j < settings[i].length(); j++) {
                    charMap[i][j] = settings[i].substring(j, j + 1);
                }
            }
        } catch (Exception e) {
            System.out.println("setting file load err");
        }
    }

    /**
     * Decodes one- to three-byte UTF-8 sequences: bytes below 128 are ASCII, lead bytes below 224
     * take one continuation byte, and others take two. For example C3 A4 gives (3 << 6) | 36 =
     * 228. The character U+FEFF (65279) is skipped, so a leading byte-order mark does not reach
     * charMap.
     */
    String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int charLength = 0;
        for (int byteIndex = 0; byteIndex < length; byteIndex++) {
            int value = bytes[byteIndex] & 255;
            if (value >= 128) {
                if (value < 224) {
                    value = ((value & 31) << 6) | (bytes[++byteIndex] & 63);
                } else {
                    value = ((value & 15) << 12) | ((bytes[++byteIndex] & 63) << 6) | (bytes[++byteIndex] & 63);
                    if (value == 65279) {
                        continue;
                    }
                }
            }
            chars[charLength++] = (char) value;
        }
        return new String(chars, 0, charLength);
    }

    public static void drawWrappedText(Graphics graphics, int fontType, String text, int x, int y, int maxWidth, int maxHeight, int anchor) {
        String word;
        String str2;
        // The cache is keyed on the text alone; a repeated text reuses the earlier lines even with
        // a different width, while font, position and anchor still come from this call.
        if (lastText.equals(text)) {
            int lineHeight = wrappedLines.length;
            for (int line = 0; line < lineHeight; line++) {
                drawTextAligned(graphics, fontType, wrappedLines[line], x, y + (line * (glyphHeight + 1)), anchor);
            }
        } else {
            lastText = text;
            String[] lines = new String[100];
            String currentLine = "";
            int lineCount = 0;
            for (int i = 0; i < text.length(); i++) {
                word = text.substring(i, i + 1);
                if (!word.equals("%")) {
                    currentLine = currentLine + word;
                }
                // A line ends when its width passes maxWidth - (4 + glyphWidth), at the last
                // character, or at '%', which is dropped. With maxWidth 173 and glyphWidth 6 the
                // limit is 163 px, so the line breaks at 28 characters (168 px), even inside a
                // word.
                if (((currentLine.length() * glyphWidth) > (maxWidth - (4 + glyphWidth))) || i == text.length() - 1 || word.equals("%")) {
                    if (word.equals("?") || word.equals("!") || word.equals(".") || i >= text.length() - 1) {
                        str2 = "";
                    } else {
                        str2 = text.substring(i + 1, i + 2);
                    }
                    // At most 100 lines fit in this buffer.
                    lines[lineCount] = currentLine;
                    currentLine = "";
                    lineCount++;
                }
            }
            wrappedLines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                // Trimming removes the spaces left at the start or end of lines by mid-text
                // breaks.
                wrappedLines[i] = lines[i].trim();
            }
            int lineHeight = wrappedLines.length;
            for (int line = 0; line < lineHeight; line++) {
                // Lines are spaced glyphHeight + 1 px apart, starting at y.
                drawTextAligned(graphics, fontType, wrappedLines[line], x, y + (line * (glyphHeight + 1)), anchor);
            }
        }
    }

    /**
     * Maps the three supported anchors to drawBitmapText's alignment codes 1 centre, 0 left and 2
     * right; any other anchor draws nothing.
     */
    public static void drawTextAligned(Graphics graphics, int fontType, String text, int x, int y, int anchor) {
        int centerAnchor = Graphics.HCENTER | Graphics.TOP;
        int leftAnchor = Graphics.LEFT | Graphics.TOP;
        int rightAnchor = Graphics.RIGHT | Graphics.TOP;
        if (anchor == centerAnchor) {
            drawBitmapText(graphics, text, x, y, 1, 0, fontType);
        } else if (anchor == leftAnchor) {
            drawBitmapText(graphics, text, x, y, 0, 0, fontType);
        } else if (anchor == rightAnchor) {
            drawBitmapText(graphics, text, x, y, 2, 0, fontType);
        }
    }

    /**
     * Draws each character by clipping to one glyph box at its screen position and drawing the
     * whole sheet shifted by the glyph's cell offset, so only that cell shows. The caller's clip
     * is saved first and restored at the end.
     */
    public static void drawBitmapText(Graphics graphics, String text, int x, int y, int align, int extraSpacing, int fontType) {
        int originalX = graphics.getClipX();
        int originalY = graphics.getClipY();
        int originalWidth = graphics.getClipWidth();
        int originalHeight = graphics.getClipHeight();
        int textLength = text.length();
        // Total width counts extraSpacing between characters only, not after the last one.
        int textWidth = (textLength * glyphWidth) + (extraSpacing * (textLength - 1));
        int srcX = 0;
        int srcY = 0;
        for (int charIndex = 0; charIndex < textLength; charIndex++) {
            String character = text.substring(charIndex, charIndex + 1);
            srcX = 0;
            srcY = 0;
            // Linear search of charMap; setting col and row to their limits ends both loops at the
            // first match.
            for (int row = 0; row < charMap.length; row++) {
                for (int col = 0; col < charMap[0].length; col++) {
                    if (character.equals(charMap[row][col])) {
                        srcX = col * glyphWidth;
                        srcY = row * glyphHeight;
                        col = charMap[0].length;
                        row = charMap.length;
                    }
                }
            }
            // Centred text starts at x - textWidth/2: "AB" centred at 88 with 6 px glyphs puts A
            // at 82 and B at 88.
            if (align == 1) {
                graphics.setClip(x - (textWidth / 2) + (charIndex * glyphWidth) + (charIndex * extraSpacing), y, glyphWidth, glyphHeight);
                graphics.drawImage(fontSheets[fontType], (x - (textWidth / 2)) + (charIndex * glyphWidth) + (charIndex * extraSpacing) - srcX, y - srcY, 0);
            } else if (align == 2) {
                // Right-aligned text ends at x: "AB" at x 173 puts A at 161 and B at 167.
                graphics.setClip(x - ((textLength - charIndex) * glyphWidth) - ((textLength - charIndex) * extraSpacing), y, glyphWidth, glyphHeight);
                graphics.drawImage(fontSheets[fontType], x - ((textLength - charIndex) * glyphWidth) - ((textLength - charIndex) * extraSpacing) - srcX, y - srcY, 0);
            } else {
                graphics.setClip((x + (charIndex * glyphWidth)) + (charIndex * extraSpacing), y, glyphWidth, glyphHeight);
                graphics.drawImage(fontSheets[fontType], ((x + (charIndex * glyphWidth)) + (charIndex * extraSpacing)) - srcX, y - srcY, 0);
            }
        }
        graphics.setClip(originalX, originalY, originalWidth, originalHeight);
    }

    public void paint(Graphics graphics) {
        // Fade frame: four corner squares of (10 - level) cells in gray level x 23, with cells of
        // screenWidth/17 by screenHeight/17. On 176 x 208 a fadeLevel of 1 gives level 0, black
        // squares 100 x 120 px in each corner.
        if (fadeLevel > 0) {
            int level = fadeLevel - 1;
            int cellWidth = GameConfig.screenWidth / 17;
            int cellHeight = GameConfig.screenHeight / 17;
            graphics.setColor(level * 23, level * 23, level * 23);
            graphics.fillRect(0, 0, cellWidth * (10 - level), cellHeight * (10 - level));
            graphics.fillRect(GameConfig.screenWidth - (cellWidth * (10 - level)), 0,
                    cellWidth * (10 - level), cellHeight * (10 - level));
            graphics.fillRect(0, GameConfig.screenHeight - (cellHeight * (10 - level)),
                    cellWidth * (10 - level), cellHeight * (10 - level));
            graphics.fillRect(GameConfig.screenWidth - (cellWidth * (10 - level)), GameConfig.screenHeight - (cellHeight * (10 - level)),
                    cellWidth * (10 - level), cellHeight * (10 - level));
            fadeLevel--;
            return;
        }
        renderScreen(graphics);
        // Cleared here, after renderScreen returns, which is what lets run stop waiting.
        rendering = false;
    }

    public void loadFonts() throws IOException {
        String platform = System.getProperty("microedition.profiles");
        boolean finished = false;
        // The screen size is fixed at 176 x 208 here rather than read from the canvas.
        GameConfig.screenWidth = 176;
        GameConfig.screenHeight = 208;
        GameConfig.finished = finished;
        try {
            fontSheets[0] = Image.createImage("/font69-0.png");
            fontSheets[1] = Image.createImage("/font69-1.png");
        } catch (Exception e) {
            System.out.println("font image load err:" + e);
        }
        // The character map is loaded after the sheets and before the glyph size is derived from
        // them.
        loadCharMap("/font69.txt"); //read the character map file
        // Sheet 0 holds 29 columns and 3 rows of cells, matching charMap's shape; a 174 x 27 sheet
        // gives 6 x 9 glyphs.
        glyphWidth = fontSheets[0].getWidth() / (28 + 1);
        glyphHeight = fontSheets[0].getHeight() / 3;
    }

    private void drawPlayfield(Graphics graphics) {
        // Both mapLayer and levelScreen must be non-null here for missions 1 to 5.
        if (GameConfig.mission == 1 || GameConfig.mission == 2 || GameConfig.mission == 3 || GameConfig.mission == 4 || GameConfig.mission == 5) {
            mapLayer.render(graphics);
            levelScreen.draw(graphics);
        }
    }

    private void drawGameOver(Graphics graphics) {
        if (GameConfig.redraw) {
            drawBackground(graphics);
            GameConfig.redraw = false;
        }
        // Uses the same line positions as drawResult: y 84, 100 and 132 on a 208 px screen.
        drawTextAligned(graphics, 0, state.gameOverText,
                GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + 2 * GameConfig.screenHeight / 13, Graphics.HCENTER | Graphics.TOP);
        drawTextAligned(graphics, 0, state.descriptions[9] + ": " + GameConfig.points,
                GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + 3 * GameConfig.screenHeight / 13, Graphics.HCENTER | Graphics.TOP);
        drawTextAligned(graphics, 1, state.pressKeyText,
                GameConfig.screenWidth / 2, GameConfig.screenHeight / 4 + 5 * GameConfig.screenHeight / 13, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Intro phases in GameConfig.introPhase: 0 grows a square reveal by 4 px per frame, 1 shows the
     * prompt, 2 draws the loading text once, and 3 starts mission 1.
     */
    public void drawIntro(Graphics graphics) {
        // revealSize grows on every call, whatever the phase; phase 0 resets it to 1 once the
        // reveal ends.
        GameConfig.revealSize += 4;
        if (GameConfig.redraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            GameConfig.redraw = false;
        }
        // Phase 2 blacks out the top row and everything below the intro image, draws the loading
        // text once and moves to phase 3.
        if (GameConfig.introPhase == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConfig.screenWidth, 1);
            graphics.fillRect(0, imageBank.imgFont.getHeight(), GameConfig.screenWidth, GameConfig.screenHeight - imageBank.imgFont.getHeight());
            graphics.setColor(255, 255, 255);
            drawTextAligned(graphics, 0, state.loadingText + "...",
                    GameConfig.screenWidth / 2, GameConfig.screenHeight / 3 * 2, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            System.gc();
            GameConfig.introPhase++;
        } else if (GameConfig.introPhase > 1) {
            inputTicks = 0;
            graphics.setColor(255, 255, 255);
            drawTextAligned(graphics, 0, state.loadingText + "...",
                    GameConfig.screenWidth / 2, GameConfig.screenHeight / 3 * 2, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            System.gc();
            startLevel(1);
        } else if (GameConfig.introPhase == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // Story text starts at y 120 on page 0 and 70 on page 1, so the second page shows the
            // later lines higher up.
            if (introPage == 0) {
                drawWrappedText(graphics, 0, state.storyText, GameConfig.screenWidth / 2, 120,
                        GameConfig.screenWidth - 3, GameConfig.screenHeight - 10, Graphics.HCENTER | Graphics.TOP);
            } else if (introPage == 1) {
                drawWrappedText(graphics, 0, state.storyText, GameConfig.screenWidth / 2, 70,
                        GameConfig.screenWidth - 3, GameConfig.screenHeight - 10, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // The image is drawn after the story text at the top centre, with the clip reset
            // first.
            graphics.drawImage(imageBank.imgFont, GameConfig.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(55, 35, 25);
            graphics.fillRect(0, GameConfig.screenHeight - glyphHeight - 4, GameConfig.screenWidth, glyphHeight + 4);
            if (introPage == 0) {
                graphics.setColor(255, 0, 0);
                graphics.drawLine(GameConfig.screenWidth / 2 - 4, GameConfig.screenHeight - 8, GameConfig.screenWidth / 2 + 4, GameConfig.screenHeight - 8);
                graphics.drawLine(GameConfig.screenWidth / 2 - 3, GameConfig.screenHeight - 7, GameConfig.screenWidth / 2 + 3, GameConfig.screenHeight - 7);
                graphics.drawLine(GameConfig.screenWidth / 2 - 2, GameConfig.screenHeight - 6, GameConfig.screenWidth / 2 + 2, GameConfig.screenHeight - 6);
                graphics.drawLine(GameConfig.screenWidth / 2 - 1, GameConfig.screenHeight - 5, GameConfig.screenWidth / 2 + 1, GameConfig.screenHeight - 5);
            }
            drawTextAligned(graphics, 0, state.nextText,
                    GameConfig.screenWidth - 3, GameConfig.screenHeight - 10, Graphics.RIGHT | Graphics.TOP);
        } else {
            // The reveal square is centred on the image's vertical middle, shifted by
            // (screenHeight - 160) / 6, with a half-size equal to revealSize.
            graphics.setClip((GameConfig.screenWidth / 2) - GameConfig.revealSize, ((GameConfig.screenHeight - 160) / 6) + (imageBank.imgFont.getHeight() / 2) - GameConfig.revealSize, GameConfig.revealSize * 2, GameConfig.revealSize * 2);
            graphics.drawImage(imageBank.imgFont, GameConfig.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            // The reveal ends once its half-size reaches half the image width; skipping with the
            // right soft key sets it to the full width, so this test passes on the next frame.
            if (GameConfig.revealSize >= imageBank.imgFont.getWidth() / 2) {
                GameConfig.revealSize = 1;
                GameConfig.introPhase = 1;
            }
        }
    }

    public void drawSplashLogo(Graphics graphics) {
        try {
            graphics.drawImage(imageBank.imgEtc, GameConfig.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            // The logo and title images alternate every two frames, on frameNumber % 4 of 0 and 1
            // versus 2 and 3.
            if (GameConfig.frameNumber % 4 == 0 || GameConfig.frameNumber % 4 == 1) {
                graphics.drawImage(imageBank.imgLogo, GameConfig.screenWidth / 2, (GameConfig.screenHeight / 4) * 3, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                graphics.drawImage(imageBank.imgTitle, GameConfig.screenWidth / 2, (GameConfig.screenHeight / 4) * 3, Graphics.VCENTER | Graphics.HCENTER);
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Drops the map and shows the game-over screen; the level objects stay until the next
     * startLevel.
     */
    public void gameOver() {
        mapLayer = null;
        System.gc();
        changeScreen(128);
    }

    /**
     * Opens the gate that lets run tick frames.
     */
    protected void showNotify() {
        GameConfig.shown = true;
    }

    /**
     * Closes the gate, which halts ticking and painting while the canvas is hidden.
     */
    protected void hideNotify() {
        GameConfig.shown = false;
    }
}
