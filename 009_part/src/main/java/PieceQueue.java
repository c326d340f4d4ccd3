import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps QUEUE_SIZE upcoming pieces drawn from a seven-piece bag.
 */
public class PieceQueue {
  public static final int QUEUE_SIZE = 4;
  // Random generator
  Random random;

  // Our bag
  PieceBag bag;

  // The pieces
  Vector pieces;

  // Is the game paused?
  boolean paused;

  // Set when the queue changed; cleared when it is drawn
  boolean active;

  // Special case where we start the game and we don't have a piece to draw
  boolean empty;

  PieceQueue() {
    random = new Random();
    bag = new PieceBag();
    // reset appends without clearing, so a second call grows the vector past QUEUE_SIZE.
    pieces = new Vector(QUEUE_SIZE);
    paused = false;

    activate();
    empty = true;
  }

  public void reset() {
    // Create the pieces for the bag
    bag.fillBag();
    for (int i = 0; i < QUEUE_SIZE; i++) {
      // fillBag must run before the first takePiece, since refillBag copies allPieces.
      pieces.addElement(bag.takePiece(random.nextInt()));
    }

    activate();
    empty = false;
  }

  public void drawQueue(Graphics g, int x, int y, int spacing /*Vertical*/) {
    // Clears the dirty flag even when nothing is drawn, so paused or empty still counts as
    // drawn.
    deactivate();

    if (!paused && !empty) {
      for (int i = 0; i < QUEUE_SIZE; i++) {
        Piece p = (Piece) pieces.elementAt(i);
        p.drawOutline(g, x + p.getOffsetX(0), y + p.getOffsetY(0), 0);
        p.drawRotated(g, p.imageIndex, x + p.getOffsetX(0), y + p.getOffsetY(0), 0);

        y += spacing;
      }
    }
  }

  public ActivePiece nextPiece(PlayField field) {
    Piece p = (Piece) pieces.elementAt(0);
    pieces.removeElementAt(0);
    // The queue stays at its length because one piece is removed and one added.
    pieces.addElement(bag.takePiece(random.nextInt()));

    activate();
    return new ActivePiece(p, field);
  }

  public boolean isActive() {
    return active;
  }

  public void activate() {
    active = true;
  }

  public void deactivate() {
    active = false;
  }

  public void setPaused(boolean pause) {
    paused = pause;
    activate();
  }

  class PieceBag {
    private Vector bagPieces = new Vector(7);

    // Boring standard tetris pieces
    Piece[] allPieces = new Piece[7];

    void fillBag() {
      allPieces[0] = new Tetromino2();
      allPieces[1] = new PieceL();
      allPieces[2] = new JTetromino();
      allPieces[3] = new STetromino();
      allPieces[4] = new Tetromino();
      allPieces[5] = new PieceI();
      allPieces[6] = new OTetromino();
    }

    /**
     * Each bag hands out all seven pieces once before refilling; the pieces are shared instances,
     * not copies.
     */
    public Piece takePiece(int random) {
      int count = bagPieces.size();
      if (count == 0) {
        refillBag();
        count = bagPieces.size();
      }

      // For Integer.MIN_VALUE negation stays negative, so the index could be negative.
      if (random < 0) random = -random;

      int index = random % count;

      Piece p =  (Piece) bagPieces.elementAt(index);
      bagPieces.removeElementAt(index);
      return p;
    }

    private void refillBag() {
      for (int i = 0; i < 7; i++) {
        bagPieces.addElement(allPieces[i]);
      }
    }
  }
}
