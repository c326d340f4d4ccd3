import javax.microedition.lcdui.Graphics;

/**
 * Tracks the state of a running match – score, level, line count, timers
 * and the bonus tally – and paints the score/statistics panels.
 */
public class GameState {
    /** Current level. */
    public int level;
    /** How many lines remain until next level-up. */
    int linesToNextLevel;
    /** Total score. */
    int score;
    /** Total number of cleared lines. */
    int totalLines;
    /** Multiplier applied to points awarded for cleared lines. */
    int scoreMultiplier;
    /** Last move ended in TETRIS, used to detect back-to-back bonus. */
    boolean lastWasTetris;

    /** Tally of recent clears, shown as a signed number while negative. */
    int bonus;
    /** Set when a level-up still has to be shown. */
    boolean levelUpPending;
    /** True once the 3-second bonus timer has been armed. */
    boolean timerStarted;
    /** System time when the bonus timer expires. */
    long timerDeadline;

    long frozenTime;
    /** Timestamp when play last resumed. */
    long resumeTime;
    /** Cumulative playing time, handed to the score record. */
    long playTime;
    long spareTime;

    /** True when HUD needs to be redrawn – updated via {@link #clearDirty()}. */
    boolean dirty;
    /** True while paused. */
    boolean paused;

    /** Initialise state with the starting defaults. */
    public GameState() {
        // The starting level is one below the chosen value because levelUp() increments it before
        // play begins.
        level = GameScreen.startLevel - 1;
        // Zero lines remaining makes the first advanceLevels() call run levelUp() at once, which
        // sets the multiplier and the first threshold.
        linesToNextLevel = 0;
        score = 0;
        totalLines = 0;
        lastWasTetris = false;
        levelUpPending = false;
        timerStarted = false;
        timerDeadline = 0;
        paused = false;
        dirty = true;
    }

    /** Pause the state – subsequent calls are ignored until {@link #resume()}. */
    public void pause() {
        if (paused) return;
        long now = System.currentTimeMillis();
        // Adds the playing time since the last resume, so playTime grows only while play runs;
        // the early return above keeps a second pause from counting that interval twice.
        playTime += now - resumeTime;
        paused = true;
    }

    /** Unpause the state and capture the resume timestamp. */
    public void resume() {
        // Starts the next playing interval; resume() has no paused guard, so calling it while
        // running restarts the interval and drops the time already played since the last resume.
        resumeTime = System.currentTimeMillis();
        paused = false;
    }

    /** Render the current score string at (x,y). */
    public void drawScore(Graphics g, int x, int y) {
        drawNumber(g, x, y, score, false);
    }

    /** Render level, lines remaining and bonus in a single block. */
    public void drawStats(Graphics g, int x, int yLevel, int yLines) {
        drawNumber(g, x, yLevel, level, false);
        drawNumber(g, x, yLines, linesToNextLevel, false);

        // The bonus tally only ever goes down from zero, so a negative value means a recent clear
        // is still within its timer window.
        if (bonus < 0)
            drawNumber(g, x, yLines + 7, bonus, true);
    }

    /**
     * Arm the 3-second timer after which the bonus tally is cleared.
     */
    public void startTimer() {
        if (!timerStarted) {
            // Arms only once; later calls before the tally is reset keep the first deadline rather
            // than extending it.
            timerDeadline = System.currentTimeMillis() + 3000;
            timerStarted = true;
        }
    }

    /** Render a number (up to six digits) at (x,y), optionally with a leading sign. */
    void drawNumber(Graphics g, int x, int y, int n, boolean negative) {
        String t = "";
        int d = 100000;
        int m = 0;
        int r = 0;
        boolean started = false;

        // Handled apart because the digit loop prints nothing when every digit is zero.
        if (n == 0) {
            Backdrop.smallFont.drawString(g, "0", x, y, 1);
            return;
        }

        if (negative) {
            if (n >= 0)
                t = "+";
            else
                t = "-";
        }

        // The sign has already been chosen above, so only the magnitude is printed from here.
        if (n < 0)
            n = -n;

        // Keeps the six lowest digits; 1234567 is shown as 234567.
        r = n % 1000000;

        for (int i = 0; i < 6; i++) {
            // With d stepping 100000, 10000, ..., 1, m is one decimal digit; for 4052, the zeros
            // before 4 are skipped while the inner 0 is printed.
            m = r / d;

            // skip leading zeros
            if (m > 0 || started) {
                t = t + (char) ('0' + m);
                started = true;
            }

            r -= m * d;
            d /= 10;
        }

        Backdrop.smallFont.drawString(g, t, x, y, 1);
    }

    /** Update score/bonus etc. after the PlayField cleared {@code lines}. */
    public void onLinesCleared(int lines, GameThread gameLoop) {
        String tone = "clear";
        totalLines += lines;

        // A clear after the timer has been armed starts a fresh tally instead of adding to the old
        // one.
        if (timerStarted) {
            bonus = 0;
            timerStarted = false;
        }

        // Lines, score points and bonus all drop by the same weight: 1, 3, 5, 8 or 12 for a
        // repeated four-line clear.
        switch (lines) {
            case 1:
                linesToNextLevel -= 1;
                bonus -= 1;
                awardMultiplied(1);
                lastWasTetris = false;
                break;
            case 2:
                linesToNextLevel -= 3;
                bonus -= 3;
                awardMultiplied(3);
                lastWasTetris = false;
                break;
            case 3:
                linesToNextLevel -= 5;
                bonus -= 5;
                awardMultiplied(5);
                lastWasTetris = false;
                break;
            case 4:
                // A four-line clear right after another one earns 12 instead of 8; lastWasTetris
                // stays true, so a run keeps earning 12.
                if (lastWasTetris) {
                    linesToNextLevel -= 12;
                    bonus -= 12;
                    awardMultiplied(12);
                    tone = "tetrisx2";
                } else {
                    linesToNextLevel -= 8;
                    bonus -= 8;
                    awardMultiplied(8);
                    lastWasTetris = true;
                    tone = "tetris";
                }
                break;
            // Returns before markDirty and sound, so a piece that clears nothing leaves every
            // counter unchanged.
            case 0:
                return;
        }

        if (tone != null) {
            // The level-up sound replaces the clear sound when this clear reaches the threshold;
            // the level itself changes only in advanceLevels().
            if (linesToNextLevel <= 0)
                tone = "levelup";

            SoundManager.playLoop(tone, 1);
        }

        markDirty();
    }

    /** Add raw points, never letting the score drop below zero. */
    public void addScore(int points) {
        score += points;

        // Keeps the score at zero or above when negative points are added.
        if (score < 0)
            score = 0;

        markDirty();
    }

    /** Add points scaled by the current level multiplier. */
    public void awardMultiplied(int points) {
        // The multiplier is a percentage-like factor, so one line at level 0 awards 1 * 100 = 100
        // points.
        score += points * scoreMultiplier;
        markDirty();
    }

    /** Iteratively apply level-ups while current lines satisfy the threshold. */
    public void advanceLevels(GameThread gameLoop) {
        // A large clear can cover more than one threshold, so levels are applied until lines
        // remaining is positive again.
        while (linesToNextLevel <= 0) {
            levelUp(gameLoop);
        }
    }

    /** Move to the next level and refresh the game view. */
    public void levelUp(GameThread gameLoop) {
        // Computed from the level before the increment; at level 14 the factor is 14 * 100 / 14 +
        // 100 = 200.
        scoreMultiplier = level * 100 / 14 + 100;
        level++;
        // Added rather than assigned so lines beyond the old threshold carry into the next one;
        // moving to level 3 adds 12.
        linesToNextLevel += level * 3 + 3;

        // The first levelUp after construction starts play and is not shown as a level-up.
        if (level > 1)
            levelUpPending = true;

        gameLoop.generator.activate();
        gameLoop.markStateChanged();
        gameLoop.board.markRedraw();
        markDirty();
    }

    /** Apply a pending level-up to the display. */
    public void startLevel(GameThread gameLoop) {
        if (levelUpPending) {
            levelUpPending = false;
            GameRenderer.refreshFrame(level);
            gameLoop.generator.activate();
            gameLoop.markStateChanged();
            gameLoop.board.markRedraw();
            markDirty();
        }
    }

    /** @return true when score HUD or timers require a redraw. */
    public boolean isDirty() {
        // Polling here clears the bonus tally once its 3-second deadline passes and forces one
        // more HUD repaint so it disappears.
        if ((timerDeadline > 0) && (System.currentTimeMillis() >= timerDeadline)) {
            if (timerStarted)
                bonus = 0;

            dirty = true;
            timerDeadline = 0;
        }

        return dirty;
    }

    /** Mark HUD as dirty. */
    public void markDirty() {
        dirty = true;
    }

    /** Reset dirty flag once the HUD was redrawn. */
    public void clearDirty() {
        dirty = false;
    }

    /** @return summary of current score/progression for high-score persistence. */
    public ScoreRecord snapshot() {
        return new ScoreRecord(score, level, totalLines, playTime);
    }

}
