/*
 * Provides a full-screen game canvas base that reads packed resources from length-prefixed blocks,
 * plays MIDI or device sounds, stores records, and runs either a selectable list or a paged text
 * view. Key presses go through mapKey into the pressedKeys bitmask and the ring buffer keyQueue.
 * handleInput later scans that queue and, depending on mode, moves the list selection or the page
 * and reports the result through the subclass's onAction. layoutText reads tokens in the layout
 * that wrapText produces and draws one page inside the rectangle set by setClipRect. drawText
 * stores where the following page starts in pageOffsets, and textFlags reads that entry to decide
 * whether paging forward is possible.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply paint and onAction. onAction receives command 0 or 1 from list input, 2 when a
 * key sequence completes, and 3 to 5 from text input.
 */
public abstract class GameCanvas extends FullCanvas implements PlayerListener {

  protected abstract void paint(Graphics gc);

  protected void repaintNow () {
    // Yielding first gives other threads a turn; serviceRepaints then blocks until the requested
    // paint has run, so the screen is current when this returns.
    Thread.yield();
    repaint();
    serviceRepaints();
  }

  // configuration
  private static final int []
    keyCodes = { -1, -2, -3, -4, -5, -6, -7, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 0 },
    keyActions = { 0x400, 0x800, 0x1000, 0x2000, 0x10000, 0x4000, 0x8000, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 0 },
    actionMasks = { 1049604, 1050880, 1052688, 1056832, 1114144, 1064960, 1081344, 524296, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  // state
  protected long now;
  protected int mode = 0; // 0=inactive, 1=list, 2=text
  protected int listId;

  /**
   * These fields are set by initList and read by handleInput, getItemRect and drawList.
   */
  private BitmapFont listFont;
  private boolean listWrap;
  protected int itemCount;
  protected String []itemLabels;
  protected int maxItemWidth;
  protected int listHeight;
  protected int [] itemWidths;
  protected int itemSpacing;
  protected int selectedIndex;

  /**
   * These fields are set by initText. pageOffsets[i] holds the token offset where page i starts,
   * or -1 once a draw has found no further page.
   */
  private int textOrigin;
  private String text;
  private int [] textTokens;
  private BitmapFont textFont;
  private Animation [] textImages;
  private int pageIndex;
  private int [] pageOffsets;

  /**
   * While now is earlier than this time, key presses are ignored.
   */
  protected long holdUntil;
  protected int pressedKeys;
  protected int queueHead, queueTail;
  /**
   * Circular buffer of 20 action masks; queueHead == queueTail means empty, so at most 19 entries
   * are held at once.
   */
  protected int [] keyQueue = new int[20];
  protected int sequenceCount;
  protected int [][]sequences;
  /**
   * For each registered sequence, this holds how many of its keys have matched so far.
   */
  protected int []sequenceProgress;

  private static Random RANDOM = new Random();

  protected int []audioCounts = new int[2];
  /**
   * Static, so the loaded sounds and the one currently playing are shared by every instance.
   */
  private static Sound []sounds = null;
  private static Sound currentSound = null;
  protected byte[][]midiData;
  protected Player []players;
  protected Player currentPlayer;
  /**
   * A value of 0 makes playAudio return without playing anything.
   */
  protected int volume = 0xFF;
  protected boolean soundEnabled = true;

  /**
   * Running totals of bytes and blocks consumed by the read methods.
   */
  protected int bytesRead, blockCount;

  // text clip rectangle and first token of the current page
  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;
  /**
   * Token offset where layoutText starts; a negative value turns paging off.
   */
  private int startOffset;

  // audio
  
  public void loadAudio (DataInputStream in, int type, int count) throws IOException {
    // type 0 reads count MIDI blocks into realized and prefetched players; type 1 reads count
    // blocks as Sound objects. A MIDI block whose player fails to build leaves a null slot after
    // printing the error.
    audioCounts[type] = count;
    switch (type) {
      case 0: { // MIDI
        players = new Player[count];
        midiData = new byte[count][];
        for (int i = 0; i < count; i++) {
          midiData[i] = readBlock(in);
          try {
            ByteArrayInputStream stream = new ByteArrayInputStream(midiData[i]);
            players[i] = Manager.createPlayer(stream, "audio/midi");
            players[i].addPlayerListener(this);
            players[i].realize();
            players[i].prefetch();
          } catch (MediaException ex) {
            ex.printStackTrace();
          }
        }
        break;
      }
      case 1: { // Nokia sound
        sounds = new Sound[count];
        for (int i = 0; i < count; i++) {
          byte []data = readBlock(in);
          sounds[i] = new Sound(data, 1);
        }
        break;
      }
    }
  }

  protected void playAudio (int type, int index, int loopCount) {
    // Silent when muted or when index is beyond what loadAudio stored for this type; stopping
    // first means only one clip plays at a time.
    if (volume == 0) return;
    if (index >= audioCounts[type]) {
      return;
    }
    stopAudio();
    switch (type) {
      case 0: { // MIDI
        // For a Player, a loop count of -1 means loop indefinitely and 0 is not allowed, so a
        // request of 0 is turned into endless looping.
        if (loopCount == 0) {
          --loopCount;
        }
        Player player = currentPlayer = players[index];
        try {
          player.setLoopCount(loopCount);
          player.start();
        } catch (MediaException ex) {
          ex.printStackTrace();
        }
        break;
      }
      case 1: { // Nokia sound
        Sound sound = currentSound = sounds[index];
        try {
          sound.play(loopCount);
        } catch (Exception ex) {
        }
        break;
      }
    }    
  }

  protected void stopAudio () {
    if (currentPlayer != null) {
      try {
        currentPlayer.stop();
      } catch (MediaException ex) {
      }
      currentPlayer = null;
    }
    if (currentSound != null) {
      currentSound.stop();
      currentSound = null;
    }
  }

  public void playerUpdate (Player player, String event, Object eventData) {
    // Rewinding to time 0 at the end of media lets the same prefetched player be started again
    // later.
    if (event == PlayerListener.END_OF_MEDIA) {
      try {
        player.stop();
        player.setMediaTime(0);
      } catch (MediaException ex) {
      }
    }
  }

  // input
  
  protected void keyPressed (int keyCode) {
    // A key that maps to no action bit is dropped. In list mode, each press also advances the
    // key-sequence matcher before the action is queued.
    if (holdUntil > now) return;
    int action = mapKey(keyCode);
    if (action == 0) {
      return;
    }
    pressedKeys |= action;
    if (mode == 1) {
      matchSequence(action);
    }
    pushKeyAction(action);
  }

  protected void keyReleased (int keyCode) {
    int action = mapKey(keyCode);
    pressedKeys &= ~action;
  }

  protected int mapKey (int keyCode) {
    // Scans the 18 entries from the last one down; an unknown keyCode yields 0.
    int i = 18;
    while (--i >= 0) {
      if (keyCode == keyCodes[i]) {
        return keyActions[i];
      }
    }
    return 0;
  }

  protected void pushKeyAction (int action) {
    // One action bit can appear in several masks, so a single press may enqueue more than one
    // entry, in descending table order.
    int i = 17;
    while (--i >= 0) {
      int mask = actionMasks[i];
      if ((mask & action) > 0) {
        keyQueue[queueTail++] = mask;
        if (queueTail >= 20) {
          queueTail = 0;
        }
        // When the write catches up with the head, the oldest entry is discarded so the newest one
        // is kept.
        if (queueTail == queueHead) { // overrun
          if (++queueHead >= 20) {
            queueHead = 0;
          }
        }
      }
    }
  }

  protected int pollKeyAction () {
    if (queueHead == queueTail) {
      return 0;
    }
    int action = keyQueue[queueHead++];
    if (queueHead >= 20) {
      queueHead = 0;
    }
    return action;
  }

  protected void clearInput () {
    // Setting the tail equal to the head empties the queue without touching its contents.
    queueTail = queueHead;
    pressedKeys = 0;
  }

  protected void setSequences (int [][]sequences) {
    sequenceCount = sequences.length;
    this.sequences = sequences;
    sequenceProgress = new int[sequenceCount];
  }

  protected void matchSequence (int key) {
    // A wrong key resets progress to 0 and is not tried as a first key, so for a sequence {a,a,b}
    // the input a,a,a,b does not complete it.
    int i = sequenceCount;
    while (--i >= 0) {
      int [] sequence = sequences[i];
      int j = sequenceProgress[i];
      if (key == sequence[j]) {
        if (++j == sequence.length) {
          // On a full match, id is the sequence's index and arg is the last key.
          onAction(2, i, key);
          sequenceProgress[i] = 0;
        } else {
          ++sequenceProgress[i];
        }
      } else {
        sequenceProgress[i] = 0;
      }
    }
  }

  protected byte[] readRecord (int index) {
    byte []data = null;
    RecordStore store = null;
    try {
      // Record ids start at 1, so zero-based index n is record n + 1. Null is returned when the
      // record is absent or any step throws.
      store = RecordStore.openRecordStore("TankRacer", true);
      if (store.getNumRecords() > index) {
        data = store.getRecord(index + 1);
      }
    } catch (Exception e) {
    }
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return data;
  }

  protected boolean writeRecord (int index, byte[] data) {
    // Returns true only when the record was set or added; the store is closed on both the success
    // and the failure paths.
    boolean ok = false;
    RecordStore store = null;
    try {
      RecordStore.deleteRecordStore("TankRacer");
      store = RecordStore.openRecordStore("TankRacer", true);
      int count = store.getNumRecords();
      if (count > index) {
        store.setRecord(index + 1, data, 0, data.length);
        ok = true;
      } else {
        if (store.getSizeAvailable() >= data.length) {
          store.addRecord(data, 0, data.length);
          ok = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return ok;
  }

  // data

  protected DataInputStream openResource (String path) {
    // Wraps the class resource at path; the callers here do not close it.
    InputStream in = getClass().getResourceAsStream(path);
    return new DataInputStream(in);
  }

  protected void skipBlocks (DataInputStream in, int count) throws IOException {
    int i = count;
    while (--i >= 0) {
      // Reads and discards each block, so the byte and block counters still grow.
      readBlock(in);
    }
  }

  protected Image readImage (DataInputStream in) throws IOException {
    byte []data = readBlock(in);
    return Image.createImage(data, 0, data.length);
  }

  public Image[] readImages (DataInputStream in) throws IOException {
    // Layout: image count, the shared prefix length, the prefix bytes, then for each image its
    // full length followed by only the bytes after the prefix. For example, with a 100-byte prefix
    // and an image length of 350, 250 bytes are read and the prefix is copied in front.
    int count = in.readInt();
    Image []images = new Image[count];
    int commonLength = in.readInt();
    bytesRead += 8 + commonLength;
    byte []buffer = new byte[commonLength]; // common data to copy
    readFully(in, buffer);
    // Images are filled from the last index down to 0.
    while (--count >= 0) {
      int length = in.readInt(); // image length
      int extraLength = length - commonLength;
      bytesRead += 4 + extraLength;
      byte []data = new byte[length];
      System.arraycopy(buffer, 0, data, 0, commonLength);
      readFully(in, data, commonLength, extraLength);
      images[count] = Image.createImage(data, 0, length);
    }
    blockCount++; // all images packed into a block
    return images;
  }

  // count followed by UTF strings
  protected String []readStringArray (String path) throws IOException {
    // Reads the int count and then that many UTF strings.
    DataInputStream in = openResource(path);
    int count = in.readInt();
    String []strings = new String[count];
    for (int i = 0; i < count; i++) {
      strings[i] = in.readUTF();
    }
    return strings;
  }

  protected String readStringAt (String path, int index) throws IOException {
    DataInputStream in = openResource(path);
    // The count is skipped and index + 1 strings are read, keeping the last; index 0 gives the
    // first string.
    in.readInt(); // count
    String string = null;
    for (; index >= 0; index--) {
      string = in.readUTF();
    }
    return string;
  }

  protected void readBlockInto (DataInputStream in, byte[] data) throws IOException {
    int length = in.readInt();
    bytesRead += 4 + length;
    blockCount++;
    readFully(in, data, 0, length);
  }

  protected byte[] readBlock (DataInputStream in) throws IOException {
    int length = in.readInt();
    bytesRead += 4 + length;
    blockCount++;
    byte []data = new byte[length];
    readFully(in, data);
    return data;
  }

  protected void readFully (DataInputStream in, byte[] data, int offset, int length) throws IOException {
    // Loops because read may return fewer bytes than asked. At end of stream it stops quietly and
    // leaves the remaining bytes of data unchanged.
    while (length > 0) {
      int n = in.read(data, offset, length);
      if (n < 0) {
        break; // end-of-stream (not an exception by spec)
      }
      offset += n;
      length -= n;
    }
  }

  protected void readFully (DataInputStream in, byte[] data) throws IOException {
    readFully(in, data, 0, data.length);
  }

  // commands

  public abstract void onAction (int command, int id, int arg);

  protected void handleInput (int timeDelta) {
    // Nothing is dispatched while no list or text view is open.
    if (mode == 0) return;

    int id, command, arg;
    // Allows only one page-forward per call, because the start of the page after that is known
    // only after drawText lays out the new page.
    boolean nextFlag = true;

    // Walks local copies of the queue indices, so queueHead itself is not moved here.
    int head = queueHead;
    int tail = queueTail;
    while (head != tail) {
      // A head of 20 wraps to 0, and the loop condition is checked again before any entry is read.
      if (head >= 20) {
        head = 0;
        continue;
      }
      int key = keyQueue[head++];
      command = -1;
      arg = 0;
      id = 0;
      if (mode == 1) { // list
        id = listId;
        switch (key) {
          case 1049604: { // previous item
            command = 0;
            --selectedIndex;
            // Without wrap, the selection clamps at the edge and the command is cancelled, so
            // nothing is reported.
            if (selectedIndex < 0) {
              if (listWrap) {
                selectedIndex = itemCount - 1;
              } else {
                selectedIndex = 0;
                command = -1;
              }
            }
            arg = selectedIndex;
            break;
          }
          case 1050880: { // next item
            command = 0;
            ++selectedIndex;
            if (selectedIndex >= itemCount) {
              if (listWrap) {
                selectedIndex = 0;
              } else {
                selectedIndex = itemCount - 1;
                command = -1;
              }
            }
            arg = selectedIndex;
            break;
          }
          case 1064960:
          case 1114144: { // select
            command = 1;
            arg = selectedIndex;
            break;
          }
        }
      } else if (mode == 2) { // text
        id = textOrigin;
        // Bit 1 means a previous page exists; bit 2 means a next page exists.
        int flags = textFlags();
        switch (key) {
          case 1049604: { // previous page
            if ((flags & 1) > 0) {
              --pageIndex;
              command = 3;
            }
            break;
          }
          case 1050880:
          case 1114144: { // next page, at most once per call
            if ((flags & 2) > 0 && nextFlag) {
              nextFlag = false;
              ++pageIndex;
              command = 4;
            }
            break;
          }
          case 1081344: {
            command = 5;
            break;
          }
        }
      }
      if (command >= 0) {
        onAction(command, id, arg);
      }
    }
  }

  // menus

  public void initList (int id, String []itemLabels, BitmapFont font, int spacing, boolean wrap) {
    // Item widths and the widest width are measured once here. For example, 3 items with
    // cellHeight 10 and spacing 4 give itemSpacing 14 and listHeight 3*14-4 = 38, with no gap
    // after the last item.
    listId = id;
    this.itemLabels = itemLabels;
    listFont = font;
    listWrap = wrap;
    itemCount = itemLabels.length;
    itemWidths = new int[itemCount];
    maxItemWidth = 0;
    int i = itemCount;
    while (--i >= 0) {
      int w = font.measureWidth(itemLabels[i]);
      if (w > maxItemWidth) {
        maxItemWidth = w;
      }
      itemWidths[i] = w;
    }
    itemSpacing = font.cellHeight + spacing;
    listHeight = itemCount * itemSpacing - spacing;
    selectedIndex = 0;
    mode = 1;
  }

  public void close () {
    mode = 0;
  }

  public int[] getItemRect (int index) {
    int []rect = new int[4];
    // The rectangle is relative to the list origin, and items are centred within the widest one: a
    // 50-wide item in an 80-wide list starts at x 15.
    rect[0] = (maxItemWidth - itemWidths[index]) >> 1;
    rect[1] = itemSpacing * index;
    rect[2] = itemWidths[index];
    rect[3] = listFont.cellHeight;
    return rect;
  }

  public void drawList (Graphics gc, int x, int y) {
    // dx is the centre column of the list, which matches the centring used by getItemRect.
    int dx = x + (maxItemWidth >> 1);
    for (int i = 0; i < itemCount; i++, y += itemSpacing) {
      listFont.drawStringAligned(gc, itemLabels[i], dx, y, Graphics.HCENTER | Graphics.TOP);
    }
  }

  protected void initText (int id, String text, int [] tokens, BitmapFont font, Animation [] images, int pageCount) {
    textOrigin = id;
    this.text = text;
    textTokens = tokens;
    textFont = font;
    textImages = images;
    this.pageIndex = 0;
    pageOffsets = new int[pageCount];
    // Offset 1 skips data[0], the total height that wrapText stores first; pageCount must exceed
    // the highest pageIndex drawn, because drawText writes entry pageIndex + 1.
    pageOffsets[0] = 1;
    mode = 2;
  }

  protected void drawText (Graphics gc, int x, int y, int width, int height) {
    setClipRect(x, y, width, height, pageOffsets[pageIndex]);
    textFont.alignMode = 2;
    int lastToken = layoutText(gc, textFont, text, textImages, textTokens, 0);
    // Records where the following page starts, or -1 when this page drew to the end; textFlags and
    // the next drawText both rely on this entry.
    pageOffsets[pageIndex + 1] = lastToken;
  }

  // pageIndex must be valid (>= 0)
  protected int textFlags () {
    // The next-page bit depends on the offset written by the most recent drawText for this page.
    int flags = 0;
    if (pageIndex > 0) {
      flags |= 1;
    }
    if (pageOffsets[pageIndex + 1] >= 0) {
      flags |= 2;
    }
    return flags;
  }


  /////////////////////////////////////
  // text

  /**
   * Breaks marked-up text into lines and images.
   * data[0] holds the total height; then follow entries:
   * text (0, x, y, start, length), image (1, x, y, index) and page break (2).
   */
  public int [] wrapText (BitmapFont font, String text, Animation []images, int maxWidth) {
    // Entries are staged in entry and copied into data on a later pass through the loop. data
    // grows 50 ints at a time and is trimmed to dataLength at the end.
    int []data = new int[50];
    int dataLength = 1;
    int capacity = 50;
    char []chars = text.toCharArray();

    boolean flushLine = false;
    boolean done = false;
    boolean startLine = false;
    boolean nextCell = false;
    int lineStart = 0;
    int nextLineStart = 0;
    int lineEnd = 0;
    int lastChar = 0;
    int lineWidth = 0;
    int bottom = 0;
    int x = 0;
    int left = 0;
    int y = 0;
    int align = 0;
    boolean floating = false;
    int floatBottom = 0;
    int cellCount = 0;
    int []cellX = null;
    int []cellWidth = null;
    int []cellPadding = null;
    int []cellAlign = null;
    int cell = 0;
    int rowTop = 0;
    int rowHeight = 0;
    int width = maxWidth;
    int pending = 0;
    int []entry = new int[5];
    int pos = 0;

    while (true) {
      if (flushLine) {
        flushLine = false;
        // floating image ended: continue below it at full width
        if (floating && y + font.cellHeight > floatBottom) {
          left = 0;
          width = maxWidth;
          floating = false;
          y = floatBottom;
          startLine = true;
          continue;
        }
        // lineEnd is behind lineStart when no space has ended a word on this line yet, so the line
        // runs up to the previous character.
        if (lineEnd < lineStart) {
          lineEnd = pos - 1;
        }
        int lineX;
        // Alignment 1 centres and 2 right-aligns: with left 0, width 100 and lineWidth 60 these
        // give x 20 and x 40.
        switch (align) {
          case 1:
            lineX = left + ((width - lineWidth) >> 1);
            break;
          case 2:
            lineX = left + width - lineWidth;
            break;
          default:
            lineX = left;
            break;
        }
        pending = 5;
        entry[0] = 0; // text
        entry[1] = lineX;
        entry[2] = y;
        entry[3] = lineStart;
        entry[4] = 1 + lineEnd - lineStart;
        lineStart = nextLineStart;
        int lineBottom = y + font.cellHeight;
        if (lineBottom > bottom) {
          bottom = lineBottom;
        }
        y += font.lineHeight;
        startLine = true;
        continue;
      }
      if (startLine) {
        startLine = false;
        pos = lineStart;
        x = 0;
        lineWidth = 0;
      }
      if (nextCell) {
        nextCell = false;
        cell++;
        // The row's height is the tallest cell so far, measured from rowTop to where that cell's
        // text ended.
        int cellHeight = y - rowTop;
        if (cellHeight > rowHeight) {
          rowHeight = cellHeight;
        }
        int top;
        if (cell >= cellCount) {
          // row complete: start the next one below it
          rowHeight += cellPadding[cell - 1];
          top = rowTop + rowHeight;
          if (top > bottom) {
            bottom = top;
          }
          rowTop = top;
          rowHeight = 0;
          cell = 0;
        } else {
          top = rowTop;
        }
        left = cellX[cell];
        width = cellWidth[cell];
        y = top + cellPadding[cell];
        align = cellAlign[cell];
      }
      // Staged entries are flushed only here, so the final line flushed before done still reaches
      // data.
      if (pending > 0) {
        if (dataLength + pending > capacity) {
          capacity += 50;
          int []old = data;
          data = new int[capacity];
          int length = old.length;
          while (--length >= 0) {
            data[length] = old[length];
          }
        }
        int k = 0;
        while (k < pending) {
          data[dataLength++] = entry[k++];
        }
        pending = 0;
      }
      if (done) {
        data[0] = bottom;
        int []old = data;
        int []result = new int[dataLength];
        int k = dataLength;
        while (--k >= 0) {
          result[k] = old[k];
        }
        return result;
      }
      char c = chars[pos];
      // Character spacing comes before every character except the first on the line.
      if (lineStart != pos) {
        x += font.charSpacing;
      }
      if (c == '<') { // tag
        // Text already collected is flushed first; because nextLineStart is pos, the tag is parsed
        // again at the start of a fresh line.
        if (lineStart < pos) {
          // emit the text before the tag first
          flushLine = true;
          nextLineStart = pos;
          lineEnd = lastChar;
          lineWidth = x;
          continue;
        }
        // The tag name is the three characters after '<'. Attribute values are looked up only
        // before this tag's closing '>'.
        String tag = new String(chars, pos + 1, 3);
        if (tag.equals("")) { // page break
          pending = 1;
          entry[0] = 2;
        } else if (tag.equals("")) { // line feed
          y += font.lineHeight;
        } else if (tag.equals("")) { // vertical advance
          y += findIntAttr(text, "", pos);
        } else if (tag.equals("")) { // next cell
          nextCell = true;
        } else if (tag.equals("")) { // end of table
          width = maxWidth;
          left = 0;
          y = rowTop;
          align = 0;
        } else if (tag.equals("")) { // alignment
          align = findIntAttr(text, "", pos);
        } else if (tag.equals("")) { // table
          cellCount = findIntAttr(text, "", pos);
          cellX = findIntArrayAttr(text, "", pos, cellCount);
          cellWidth = findIntArrayAttr(text, "", pos, cellCount);
          cellPadding = findIntArrayAttr(text, "", pos, cellCount);
          cellAlign = findIntArrayAttr(text, "", pos, cellCount);
          rowTop = y;
          // cell starts at -1 and nextCell is set, so the next pass advances to cell 0 and applies
          // its position, width, padding and alignment.
          cell = -1;
          nextCell = true;
        } else if (tag.equals("")) { // image
          int index = findIntAttr(text, "", pos);
          int imageAlign = findIntAttr(text, "", pos);
          int padX = findIntAttr(text, "", pos);
          int padY = findIntAttr(text, "", pos);
          int flow = findIntAttr(text, "", pos);
          Animation image = images[index];
          // Padding is counted on both sides: a 20-pixel frame with padX 3 gives a 26-pixel box.
          int boxWidth = image.frameWidth + (padX << 1);
          int boxHeight = image.frameHeight + (padY << 1);
          int imageX;
          switch (imageAlign) {
            case 1:
              imageX = left + ((width - boxWidth) >> 1);
              // A centred image never floats, since text cannot flow on both sides of it.
              flow = 0;
              break;
            case 2:
              imageX = left + width - boxWidth;
              break;
            default:
              imageX = left + padX;
              if (flow == 1) {
                left = boxWidth;
              }
              break;
          }
          int imageY = y + padY;
          if (flow == 0) {
            y += boxHeight;
          } else {
            // text flows beside the image
            width = maxWidth - boxWidth;
            floating = true;
            floatBottom = y + boxHeight;
          }
          int imageBottom = imageY + boxHeight;
          if (imageBottom > bottom) {
            bottom = imageBottom;
          }
          pending = 4;
          entry[0] = 1; // image
          entry[1] = imageX;
          entry[2] = imageY;
          entry[3] = index;
        }
        // Skips to the tag's closing '>' so that the next text starts after it.
        for (; chars[pos] != '>'; pos++) {}
        lineStart = pos + 1;
      } else if (c == ' ') {
        // lineEnd and lineWidth mark the last complete word, so a later overflow can wrap there.
        if (lineEnd != lastChar) {
          lineEnd = lastChar;
          lineWidth = x;
        }
        if (lineStart == pos) {
          // skip for beginning of line
          lineStart++;
        } else {
          x += font.spaceWidth;
        }
      } else {
        lastChar = pos;
        x += font.charAdvance(c);
        // On overflow, the line is flushed up to the last complete word, and measuring starts
        // again at the word after it.
        if (x > width) {
          // wrap after the last complete word
          flushLine = true;
          startLine = true;
          nextLineStart = lineEnd + 1;
        }
      }
      pos++;
      if (pos >= chars.length) {
        flushLine = true;
        done = true;
        lineEnd = lastChar;
        lineWidth = x;
      }
    }
  }

  /** Replaces every occurrence of search in input with the decimal value. */
  public String replaceAll (String input, String search, int value) {
    // Each pass replaces the first match and searches the new string again from its start; the
    // value is written in decimal.
    while (true) {
      int index = input.indexOf(search);
      if (index < 0) {
        return input;
      }
      StringBuffer sb = new StringBuffer();
      sb.append(input.substring(0, index));
      sb.append(value);
      sb.append(input.substring(index + search.length()));
      input = sb.toString();
    }
  }

  public void setClipRect (int left, int top, int width, int height, int firstToken) {
    clipX = left;
    clipY = top;
    clipW = width;
    clipH = height;
    startOffset = firstToken;
  }

  public int layoutText (Graphics gc, BitmapFont font, String text, Animation [] images, int[] tokens, int yp) {
    int x, y, nextPage;
    int type;
    Animation image;
    // lim is the clip's bottom edge. Negative start offsets draw everything down to it and ignore
    // page breaks.
    final int lim = clipY + clipH;
    int j = startOffset;
    nextPage = -1; // offset of the next page, -1 if none
    while (j < tokens.length) {
      // Offset 0 is the total-height slot, so reading begins at 1.
      if (j <= 0) {
        j = 1;
      }
      type = tokens[j++];
      if (type == 2) { // page break
        // A break ends the page and records the offset just past it as where the next page starts.
        if (startOffset < 0 || j == startOffset) continue;
        nextPage = j;
      } else {
        x = tokens[j++];
        x += clipX;
        y = tokens[j++];
        y += clipY + yp;
        // When the page's first entry has been read, yp shifts it and everything after it so that
        // it sits at the clip top: with clipY 10 and a token y of 120, yp becomes -120.
        if (j == startOffset + 3) {
          // first item of the page is moved to the top of the clip
          yp = -(y - clipY);
          y += yp;
        }
        if (startOffset >= 0 || y <= lim) {
          switch (type) {
            case 0: { // text
              int start = tokens[j++];
              int len = tokens[j++];
              int bottom = y + font.cellHeight;
              if (bottom < clipY) continue;
              // An entry that does not fit becomes the first entry of the next page; its offset
              // points back to its type slot.
              if (bottom >= lim && startOffset >= 0) {
                nextPage = j-5; // type, x, y, start, len
                break;
              }
              font.drawSubstring(gc, text, start, len, x, y, Graphics.LEFT | Graphics.TOP);
              continue;
            }
            case 1: { // image
              image = images[tokens[j++]];
              int bottom = y + image.frameHeight;
              if (bottom < clipY) continue;
              if (bottom >= lim && startOffset >= 0) {
                nextPage = j-4; // type, x, y, index
                break;
              }
              image.drawFrame(gc, x, y);
              // recover
              gc.setClip(clipX, clipY, clipW, clipH);
              continue;
            }
            default:
              continue;
          }
        }
      }
      // Reached after a page break, an entry that does not fit, or, with paging off, an entry
      // below lim; any of these ends the layout.
      break;
    }
    return nextPage;
  }

  // parse
  public String findAttr (String entry, String search, int lastEntry) {
    // The value runs from the first '=' after the match to the next ';'. Null means the name was
    // not found before the current tag's closing '>'.
    String value = null;
    int entryEnd = entry.indexOf(">", lastEntry);
    int found = entry.indexOf(search, lastEntry);
    if (found >= 0 && found < entryEnd) {
      int index = entry.indexOf('=', found);
      value = entry.substring(index + 1, entry.indexOf(';', index));
    }
    return value;
  }

  public int findIntAttr (String entry, String search, int lastEntry) {
    // A missing attribute reads as 0.
    int value = 0;
    String attrValue = findAttr(entry, search, lastEntry);
    if (attrValue != null) {
      value = Integer.parseInt(attrValue);
    }
    return value;
  }

  public int [] findIntArrayAttr (String entry, String search, int lastEntry, int count) {
    int value;
    // The value is split on commas into count ints. A missing attribute gives all zeros, and the
    // last item runs to the end of the string.
    int [] array = new int[count];
    String v = findAttr(entry, search, lastEntry);
    if (v != null) {
      int end = 0;
      for (int i = 0; i < count; i++) {
        value = v.indexOf(',', end);
        if (value < 0) {
          value = v.length();
        }
        array[i] = Integer.parseInt(v.substring(end, value));
        end = value + 1;
      }
    }
    return array;
  }

  // random

  public static int randomInt (int bound) {
    // Takes the absolute value of a random int, then the remainder by bound.
    int value = RANDOM.nextInt();
    if (value < 0) {
      value = -value;
    }
    return value % bound;
  }

  // index chosen with probability proportional to its weight
  public static int pickWeighted (int []weights, int total) {
    // Expects total to equal the sum of the weights. With weights {3,5,2} and a total of 10, the
    // value 4 first passes 3 and leaves 1, which is below 5, so index 1 is returned.
    int value = randomInt(total);
    int i = 0;
    while (true) {
      int weight = weights[i];
      if (value < weight) {
        return i;
      }
      value -= weight;
      i++;
    }
  }

  public void shuffle (int []values, int swaps) {
    int length = values.length;
    // Performs swaps random pair exchanges; a pair that picks the same index twice is skipped.
    int i = swaps;
    while (--i >= 0) {
      int a = randomInt(length);
      int b = randomInt(length);
      if (a != b) {
        int tmp = values[a];
        values[a] = values[b];
        values[b] = tmp;
      }
    }
  }

} // eof
