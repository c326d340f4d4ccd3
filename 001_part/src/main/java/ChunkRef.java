/*
 * Holds a general-purpose record whose role is set by the kind code given to each constructor, and
 * only the fields that kind uses are set. Byte-string kinds get their content through Engine.fill.
 * Kind 10 opens a stream whose name is built from a source string and reads two header sizes from
 * it. Kind 15 builds a kind 10 mirror and reads a table of offsets from it through a kind 13
 * reader. Kind 2 records compare by content and all other kinds compare by identity.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Player;

public class ChunkRef {
    public int depth;
    public ChunkRef[] branches;
    public boolean dirty;
    public boolean failed;
    public byte kind;
    public short length;
    public Object[] cache;
    public int mark;
    public ChunkRef target;
    public int[] offsets;
    public int size;
    public int refCount;
    public AnimatedSprite source;
    public THAW owner;
    public boolean flagB;
    public Vector list;
    public byte tag;
    public ChunkRef next;
    public Object[] values;
    public int width;
    public byte[] rawBytes;
    public Player player;
    public int limit;
    public InputStream stream;
    public short[] shortSlots;
    public ChunkRef parent;
    public ChunkRef[] slots;

    public Widget handler;
    public ChunkRef nameRef;
    public ChunkRef mirror;
    public ChunkRef[] children;
    public boolean loaded;
    public byte[] data;

    /**
     * For kind 2, another ChunkRef is equal when its kind reaches 2 by following Engine.typeTable
     * links and both data arrays have the same measured length with the same bytes up to that
     * length. Reaching -1 first, or any object that is not a ChunkRef, gives false.
     */
    public boolean equals(Object o) {
        if (kind != 2) {
            return super.equals(o);
        }

        if (o instanceof ChunkRef) {
            int sig = ((ChunkRef)o).kind;
            byte[] map = Engine.typeTable;
            boolean isStr = false;
            // Each step replaces sig with its entry in typeTable, so the loop ends only on 2 or
            // -1.
            do {
                if (sig == 2) {
                    isStr = true;
                    break;
                }
                if (sig == -1) {
                    break;
                }
                sig = map[sig];
            } while (true);

            if (isStr) {
                ChunkRef other = (ChunkRef) o;
                byte[] b1 = data;
                byte[] b2 = other.data;
                int len1 = Engine.measure(b1);
                if (len1 == Engine.measure(b2)) {
                    int j;
                    // The loop has an empty body: j stops at the first byte that differs, so j ==
                    // len1 means every byte compared matched. Two zero-length strings are equal,
                    // and bytes past the measured length are ignored.
                    for (j = 0; j < len1 && b1[j] == b2[j]; j++) {
                    }
                    if (j == len1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public ChunkRef(byte[] bytes, int kindCode) {
        kind = (byte) kindCode;
        Engine.fill(bytes, 0, Engine.measure(bytes), this);
    }

    /**
     * Engine.writeInt formats the value into a 16-byte buffer and returns a position. Engine.fill
     * then takes the bytes from that position to the end of the buffer, so the count it gets is 16
     * minus the position.
     */
    public ChunkRef(int val, int kindCode) {
        kind = (byte) kindCode;
        byte[] buf = new byte[16];
        int written = Engine.writeInt(buf, val);
        Engine.fill(buf, written, buf.length - written, this);
    }

    public ChunkRef(short val, int kindCode) {
        kind = (byte) kindCode;
        byte[] buf = new byte[16];
        int written = Engine.writeInt(buf, val);
        Engine.fill(buf, written, buf.length - written, this);
    }

    public ChunkRef(byte val, int kindCode) {
        kind = (byte) kindCode;
        byte[] buf = new byte[16];
        int written = Engine.writeInt(buf, val);
        Engine.fill(buf, written, buf.length - written, this);
    }

    /**
     * Sets up the empty form of a kind. Kind 2 becomes a zero-length string. Kind 11 registers
     * itself as Engine.root.parent, with four slots, four offsets and one kind 5 child. Kind 8
     * gets an empty Vector that grows by 32. Kinds 7 and 13 keep every field at its default.
     */
    public ChunkRef(int kindCode) {
        kind = (byte) kindCode;
        switch (kindCode) {
            case 3:
                data = null;
                break;
            case 2:
                Engine.fill(new byte[] {0}, 0, 0, this);
                break;
            case 11: {
                children = null;
                slots = new ChunkRef[4];
                offsets = new int[4];
                Engine.root.parent = this;
                ChunkRef[] kids = new ChunkRef[1];
                for (int k = 0; k < kids.length; k++) {
                    kids[k] = new ChunkRef(5);
                }
                children = kids;
                break;
            }
            case 5:
                length = 255;
                break;
            case 1:
                offsets = null;
                width = 32;
                break;
            case 8:
                list = new Vector(0, 32);
                break;
            default:
                data = null;
                break;
            case 7:
            case 13:
                break;
        }
    }

    public ChunkRef(ChunkRef src, int kindCode) {
        kind = (byte) kindCode;
        switch (kindCode) {
            case 15: {
                offsets = null;
                nameRef = new ChunkRef(src, 2);
                mirror = new ChunkRef(nameRef, 10);

                ChunkRef mirrorRef = mirror;
                ChunkRef reader = new ChunkRef(13);
                reader.mirror = mirrorRef;

                // The first two values are read and thrown away. The third value is the entry
                // count, and that many values follow as the offsets table, so length equals
                // offsets.length.
                Engine.readVar(0, reader);
                Engine.readVar(0, reader);

                short count = Engine.readCount((short)0, reader);
                length = count;
                offsets = new int[count];

                for (int j = 0; j < count; j++) {
                    int val = Engine.readVar(0, reader);
                    offsets[j] = val;
                }
                break;
            }
            case 10:
                data = new byte[4];
                nameRef = new ChunkRef(2);
                ChunkRef name = nameRef;
                // The name is the source string placed between two engine chunks, built as chunk
                // 46, then src, then chunk 47, and appended into the new kind 2 nameRef.
                ChunkRef tail = Engine.concat(src, Engine.lookupChunk((byte) 47));
                Engine.append(Engine.concat(Engine.lookupChunk((byte) 46), tail), name);
                Engine.openStream(0, this);

                // When no stream was opened, the record keeps its defaults and fixup is not
                // called.
                if (stream != null) {
                    limit = 4096;
                    width = limit;

                    int hA = Engine.measureHeader(this);
                    int hB = Engine.measureHeader(this);
                    size += 8;
                    // Width and mark take the smaller header unless the first is zero, and limit
                    // keeps the second. For example, hA 200 and hB 100 give 100 for all three. hA
                    // 50 and hB 300 give width and mark 50 and limit 300. hA 0 takes hB.
                    if (hA == 0 || hB < hA) {
                        hA = hB;
                    }
                    width = hA;
                    limit = hB;
                    mark = hA;

                    Engine.fixup(0, this);
                }
                break;
            default:
                // Any other kind copies the measured bytes of src.data.
                Engine.fill(src.data, 0, Engine.measure(src.data), this);
                break;
        }
    }

    public ChunkRef(ChunkRef src, byte tag, int kindCode) {
        kind = (byte) kindCode;
        // Builds the content through Engine.encode with the given tag and the constants 1024 and
        // true.
        Engine.encode(src, tag, 1024, true, this);
    }
}
