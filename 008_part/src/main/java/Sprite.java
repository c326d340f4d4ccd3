/*
 * Loads a cell-based animated image from a binary resource and plays it back. load reads either a
 * packed single-image header or an extended multi-image layout into parallel per-sequence tables
 * of image, cell, anchor and duration values. update advances through the current sequence by
 * elapsed time and copies the current step's values into frame, cell, anchorX and anchorY. paint
 * then clips the Graphics to one cell of the chosen image and draws it. A sprite built with the
 * image constructor has no sequences, so update leaves it alone and only setCell chooses what
 * paint shows.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    /**
     * Index into images, cellWidths, cellHeights and columns, set by update from frameIndices.
     */
    int frame;
    /**
     * Cell number within the image, read row by row: the column is cell % columns and the row is
     * cell / columns.
     */
    int cell;
    int offsetX;
    int offsetY;
    int[] cellWidths;
    int[] cellHeights;
    /**
     * Cells per row of each image: the image width divided by the cell width, with any remainder
     * dropped.
     */
    int[] columns;
    int anchorX;
    int anchorY;
    boolean visible = true;
    public Image[] images;
    public int initialCell;
    public int initialFrame;
    public int cellWidth;
    public int cellHeight;
    /**
     * Per-sequence tables indexed [sequence][step]. initSequences and initFrames must run before
     * any step is written, and all tables of one sequence share the same step count.
     */
    boolean[] sequenceLoops;
    byte[][] frameIndices;
    short[][] cellIndices;
    short[][] durations;
    short[][] anchorsX;
    short[][] anchorsY;
    /**
     * Current sequence, the step within it, and the time already spent on that step, in the same
     * units as durations.
     */
    int sequence;
    int sequenceIndex;
    int elapsed;

    public Sprite() {
    }

    public Sprite(Image image, int cellW, int cellH) {
        images = new Image[]{image};
        cellWidths = new int[]{cellW};
        cellHeights = new int[]{cellH};
        // A zero cellW throws ArithmeticException; a width not divisible by cellW leaves the
        // right-hand strip unused.
        columns = new int[]{image.getWidth() / cellW};
        initialFrame = 0;
        initialCell = 0;
        cellWidth = cellW;
        cellHeight = cellH;
    }

    /**
     * Catches every exception, so a missing resource or a stream that ends early yields null
     * rather than an error.
     */
    public static Sprite load(GameMidlet owner, int id) {
        try {
            DataInputStream dataInput = null;
            InputStream is = GameMidlet.openResourceStream(id);
            if (is == null) {
                is = "".getClass().getResourceAsStream(new StringBuffer().append("/_").append(Integer.toHexString(id).toUpperCase()).append(".sex").toString());
            }
            dataInput = new DataInputStream(is);
            int data = dataInput.readInt();
            Sprite sprite;
            // Anything other than the extended-format marker is a packed single-image header
            if (data != 0x21524110) {
                // Example: the header 0x03201004 loads image 3 with 32x16 cells and 4 sequences.
                sprite = new Sprite(owner.loadImage((data >> 24) & 0xff), (data >> 16) & 0xff, (data >> 8) & 0xff);
                int seqCnt = data & 0xff;
                sprite.initSequences(seqCnt);
                for (int i = 0; i < seqCnt; i++) {
                    sprite.sequenceLoops[i] = dataInput.readBoolean();
                    int frmCnt = dataInput.readByte() & 0xff;
                    sprite.initFrames(i, frmCnt);
                    for (int j = 0; j < frmCnt; j++) {
                        // Packed frames store only a cell and a duration; frameIndices and the
                        // anchors stay zero, so every step uses the single image with no anchor
                        // shift.
                        sprite.cellIndices[i][j] = (short) (dataInput.readByte() & 0xff);
                        sprite.durations[i][j] = dataInput.readShort();
                    }
                }
            } else {
                sprite = new Sprite();
                int version = dataInput.readShort();
                // Any other version leaves every array null, and update then returns at once.
                if (version == 0x1000) {
                    if (dataInput.readBoolean()) {
                        throw new IOException("Palettized sprites not supported!");
                    }
                    boolean crop = dataInput.readBoolean();
                    int imgCnt = dataInput.readByte() & 0xff;
                    sprite.images = new Image[imgCnt];
                    sprite.cellWidths = new int[imgCnt];
                    sprite.cellHeights = new int[imgCnt];
                    sprite.columns = new int[imgCnt];
                    for (int i = 0; i < imgCnt; i++) {
                        int imgId = dataInput.readByte() & 0xff;
                        sprite.images[i] = owner.loadImage(imgId);
                        sprite.cellWidths[i] = dataInput.readByte() & 0xff;
                        sprite.columns[i] = sprite.images[i].getWidth() / sprite.cellWidths[i];
                        sprite.cellHeights[i] = dataInput.readByte() & 0xff;
                    }
                    int seqCnt = dataInput.readByte() & 0xff;
                    sprite.initSequences(seqCnt);
                    for (int i = 0; i < seqCnt; i++) {
                        sprite.sequenceLoops[i] = dataInput.readBoolean();
                        int frmCnt = dataInput.readByte() & 0xff;
                        sprite.initFrames(i, frmCnt);
                        for (int j = 0; j < frmCnt; j++) {
                            // Stored as a signed byte; update masks it with 0xff, so values 128 to
                            // 255 still index images.
                            sprite.frameIndices[i][j] = dataInput.readByte();
                            sprite.cellIndices[i][j] = (short) (dataInput.readByte() & 0xff);
                            sprite.anchorsX[i][j] = dataInput.readShort();
                            sprite.anchorsY[i][j] = dataInput.readShort();
                            sprite.durations[i][j] = dataInput.readShort();
                            boolean hFlip = dataInput.readBoolean();
                            boolean vFlip = dataInput.readBoolean();
                        }

                    }

                }
            }
            // Applies step 0 of sequence 0 so that frame, cell and the anchors are set before the
            // first paint.
            sprite.update(0);
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }

    void initSequences(int seqCnt) {
        sequenceLoops = new boolean[seqCnt];
        frameIndices = new byte[seqCnt][];
        cellIndices = new short[seqCnt][];
        anchorsX = new short[seqCnt][];
        anchorsY = new short[seqCnt][];
        durations = new short[seqCnt][];
    }

    void initFrames(int seq, int frmCnt) {
        frameIndices[seq] = new byte[frmCnt];
        cellIndices[seq] = new short[frmCnt];
        anchorsX[seq] = new short[frmCnt];
        anchorsY[seq] = new short[frmCnt];
        durations[seq] = new short[frmCnt];
    }

    public void setCell(int index) {
        cell = index;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public boolean isVisible() {
        return visible;
    }

    public void paint(GameScreen gc, Graphics g, int x, int y, boolean intersect) {
        if (!visible) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int dx = x + offsetX + anchorX;
        int dy = y + offsetY + anchorY;
        Image image = images[frame];
        int cellW = cellWidths[frame];
        int cellH = cellHeights[frame];
        // Example: with 4 columns, cell 6 sits at column 2, row 1, so cellX = 2*cellW and cellY =
        // cellH.
        int cellX = (cell % columns[frame]) * cellW;
        int cellY = (cell / columns[frame]) * cellH;
        // With intersect set, the caller's clip is kept and narrowed to the cell; otherwise the
        // cell rectangle replaces it and drawing can reach outside the caller's region.
        if (intersect) {
            g.clipRect(dx, dy, cellW, cellH);
        } else {
            g.setClip(dx, dy, cellW, cellH);
        }
        // 20 is Graphics.TOP | Graphics.LEFT; shifting the whole image back by the cell's position
        // puts just that cell at dx, dy.
        g.drawImage(image, dx - cellX, dy - cellY, 20);
        // Restores the caller's clip saved on entry.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void update(long dt) {
        if (sequenceLoops == null) return;
        elapsed += dt;
        // Example: durations {100, 50}, looping, elapsed 0, dt 170 gives 70 at step 1, then 20 at
        // step 2, which wraps to step 0; 20 < 100 ends the loop.
        while (elapsed >= durations[sequence][sequenceIndex]) {
            elapsed -= durations[sequence][sequenceIndex];
            if (++sequenceIndex == cellIndices[sequence].length) {
                if (sequenceLoops[sequence]) {
                    sequenceIndex %= cellIndices[sequence].length;
                } else {
                    // A non-looping sequence holds its last step and drops any leftover time.
                    sequenceIndex--;
                    elapsed = 0;
                    break;
                }
            }
        }
        frame = frameIndices[sequence][sequenceIndex] & 0xff;
        setCell(cellIndices[sequence][sequenceIndex]);
        anchorX = anchorsX[sequence][sequenceIndex];
        anchorY = anchorsY[sequence][sequenceIndex];
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    /**
     * Restarts timing at step val and applies it at once; val is not range-checked.
     */
    public void setSequenceIndex(int val) {
        sequenceIndex = val;
        elapsed = 0;
        update(0);
    }

    public boolean isAtSequenceEnd() {
        // True only while a non-looping sequence sits on its last step; a looping sequence never
        // reports an end.
        return !sequenceLoops[sequence] && (sequenceIndex == cellIndices[sequence].length - 1);
    }
}
