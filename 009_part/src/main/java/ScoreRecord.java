//
// score record class
//
public class ScoreRecord {
    public int score;
    public int level;
    public int lines;
    public int efficiency;
    public int rank;
    public int playTime;
    public boolean isNewBest;

    /**
     * Create a snapshot from the current match data and promote it to the
     * global high score slot when it beats the stored best.
     */
    public ScoreRecord(int score, int level, int lines, long playTimeMs) {
        this.score = score;
        this.level = level;
        this.lines = lines;
        // Zero lines would divide by zero, so efficiency is 0 then; 8800 points at level 5 over 10
        // lines gives 8800 * 5 / 880 = 50.
        efficiency = lines > 0 ? score * level / (lines * 88) : 0;
        // Rank averages score per 820 points with efficiency; 8200 points and efficiency 50 give
        // (10 + 50) / 2 = 30.
        rank = (score / 820 + efficiency) / 2;
        // Stored in tenths of a second; 65000 ms becomes 650.
        playTime = (int) (playTimeMs / 100);
        isNewBest = false;

        // A tie with the stored best also replaces it and is flagged as a new best.
        if (score >= GameScreen.bestScore) {
            GameScreen.bestScore = score;
            GameScreen.bestLevel = level;
            GameScreen.bestLines = lines;
            GameScreen.bestEfficiency = efficiency;
            GameScreen.bestRank = rank;
            isNewBest = true;
        }

        // Preferences are saved for every record, whether or not it set a new best.
        bluelava.savePrefs();
    }
}
