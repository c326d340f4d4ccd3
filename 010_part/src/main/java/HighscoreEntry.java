// One line of the high score table

public class HighscoreEntry
{
  public String name;
  public int    score;

  /**
   * Stores name and score exactly as given; the constructor does no checks.
   */
  public HighscoreEntry(String name, int score)
  {
    this.name = name;
    this.score = score;
  }
}
