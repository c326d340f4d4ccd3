/*
 * Starts a GameCanvas on its own thread and gives it blocking services: login and name dialogs,
 * error alerts, saves kept in the record store, loading of data chunks from packaged resources,
 * and hero upload and download over HTTP GET. Each dialog method shows a screen, then blocks in
 * waitForCommand until commandAction, run by the display, stores the pressed command and calls
 * notify. Record-store work is serialized on lock, and destroyApp waits on that lock before it
 * ends the MIDlet. Network requests are built in urlBuilder as a hex-encoded query, one appendHex
 * call after another, and then sent.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HeroSyncMidlet extends MIDlet implements CommandListener {
    public GameCanvas                 engine                       = null;
    public Display                    display                      = null;
    public final String               saveStoreName                = "savegame";
    public final String               autoSaveStoreName            = "autosave";
    /**
     * One preallocated buffer per section, which loadChunk fills in place, so each buffer must be
     * large enough for the section's largest chunk.
     */
    public final byte[][]             chunks                     = new byte [3][];
    /**
     * Number of valid bytes in the matching chunks buffer after the last loadChunk.
     */
    public final int[]                chunkLengths               = new int [3];
    public final short[]              chunkCounts                = new short [3];
    /**
     * Per section, chunkSizeTable[s][c] is the byte offset in its resource file where chunk c
     * ends, so chunk c spans from entry c-1 to entry c unless it starts a file.
     */
    public final short[][]            chunkSizeTable               = new short [3][];
    /**
     * Ascending chunk IDs at which a new resource file begins, so loadChunk can pick a file and
     * getChunkOffset can reset the offset to zero.
     */
    public final short[][]            chunkFileStarts = new short[3][];
    public final String[]             chunkPrefixes        = {"text", "pics"};
    byte[][]                   sectionBytes;
    /**
     * Guards every record-store sequence so a clear-then-add or a read is never interleaved with
     * another one.
     */
    Object                     lock                         = new Object();
    public byte[]                     userName;
    public byte[]                     password;
    public Command                    okCommand                    = new Command("OK", Command.OK, 1);
    public Command                    sendCommand                  = new Command("Send", Command.OK, 1);
    public Command                    cancelCommand                = new Command("Cancel", Command.BACK, 2);
    /**
     * Bytes per save slot in the savegame record, which holds heroCount slots back to back.
     */
    public int                        recordSize;
    public int                        heroCount;
    /**
     * Scratch arrays for loadBestSlot: save times and the slot index shown at each menu position.
     */
    long[]                     sortKeys;
    byte[]                     sortOrder;
    /**
     * Indexed by the nonzero status byte a server reply starts with.
     */
    public String[]                   errorMessages                = {"OK", "unknown user", "Wrong password or user name unavailable. Please try again.", "You have already completed this adventure."};
    /**
     * Query being built by appendHex before a request is sent.
     */
    StringBuffer               urlBuilder;
    // the system property herosync.server points the game at another server (a stand-in on this machine)
    public final String               serverUrl                    = System.getProperty("herosync.server") != null ? System.getProperty("herosync.server") : "http://game.example/server";
    /**
     * Every request starts from this prefix; the hex digits that follow form the whole payload.
     */
    public final String               serverUrlWithQuery           = serverUrl + "?x=";
    /**
     * Last command from commandAction, read by waiting dialogs to see which button ended the wait.
     */
    Command                    lastCommand;
    public final void startApp() {
        System.gc();
        // A resumed MIDlet gets startApp again, so the canvas and its thread are created only on
        // the first call.
        if (this.display == null) {
            this.engine = new GameCanvas(this);
            this.sectionBytes = this.engine.texts;
            this.display = Display.getDisplay(this);
            this.display.setCurrent(this.engine);
            System.gc();
            new Thread(this.engine).start();
        }
    }
    public final void pauseApp() {
        notifyPaused();
    }
    public final void destroyApp(boolean unconditional) {
        this.engine = null;
        System.gc();
        // Entering and leaving the empty block makes this thread wait until any record-store
        // operation holding the lock has finished before the MIDlet is destroyed.
        synchronized (this.lock) {
        }
        Thread.yield();
        notifyDestroyed();
    }
    /**
     * Returns true only when Send was pressed and both fields contained at least one encodable
     * character; userName and password then hold the lower-cased codes.
     */
    boolean promptLogin(String screenTitle) {
        TextField nameField;
        TextField passwordField;
        nameField = new TextField("username", "", 12, TextField.EMAILADDR);
        passwordField = new TextField("password", "", 12, TextField.EMAILADDR | TextField.PASSWORD);
        Form loginForm = new Form(screenTitle);
        loginForm.append(nameField);
        loginForm.append(passwordField);
        loginForm.setCommandListener(this);
        loginForm.addCommand(sendCommand);
        loginForm.addCommand(cancelCommand);
        display.setCurrent(loginForm);
        boolean commandSend;
        // The fields are re-read after each command, so pressing Send with an empty or unencodable
        // field just keeps waiting on the same form.
        do {
            this.userName = null;
            this.password = null;
            System.gc();
            waitForCommand();
            commandSend = (this.lastCommand == sendCommand);
            this.userName = encodeCredentials(nameField.getString());
            this.password = encodeCredentials(passwordField.getString());
        } while (commandSend && (this.userName == null || this.password == null));
        if (commandSend) {
            for (int i = 0; i < this.userName.length; i++) {
                this.userName[i] = this.engine.toLowerLetter(this.userName[i]);
            }
            for (int i = 0; i < this.password.length; i++) {
                this.password[i] = this.engine.toLowerLetter(this.password[i]);
            }
        }
        display.setCurrent(this.engine);
        return commandSend;
    }
    /**
     * Runs on the caller's thread and sleeps on this object's monitor until commandAction calls
     * notify; an interruption simply returns early.
     */
    public final synchronized void waitForCommand() {
        try {
            this.wait();
        } catch (Exception ex) {
        }
    }
    /**
     * The old store is deleted first, so the store always ends up holding exactly one record; on
     * failure an alert is shown and false is returned.
     */
    boolean storeRecord(String name, byte[] data) {
        boolean success = true;
        synchronized (this.lock) {
            clearRecordStore(name);
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(name, true);
                recordStore.addRecord(data, 0, data.length);
            } catch (Exception ex) {
                showError(ex.toString());
                success = false;
            }
            try {
                // Runs even after a failed open, and any failure while closing is ignored.
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return success;
    }
    /**
     * Returns the first record the enumeration yields, or null when the store is missing, empty or
     * unreadable.
     */
    byte[] readRecord(String name) {
        byte[] data = null;
        synchronized (this.lock) {
            RecordStore recordStore = null;
            RecordEnumeration enu = null;
            try {
                recordStore = RecordStore.openRecordStore(name, false);
                enu = recordStore.enumerateRecords(null, null, false);
                data = recordStore.getRecord(enu.nextRecordId());
            } catch (Exception ex) {
            }
            if (enu != null) {
                enu.destroy();
            }
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return data;
    }
    /**
     * Deletes every record and then the store itself; a missing store throws inside the try and
     * leaves nothing to do. It takes no lock, so callers hold lock around it.
     */
    public final void clearRecordStore(String name) {
        RecordStore recordStore;
        RecordEnumeration enu;
        recordStore = null;
        enu = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            enu = recordStore.enumerateRecords(null, null, false);
            while (enu.hasNextElement()) {
                recordStore.deleteRecord(enu.nextRecordId());
            }
            enu.destroy();
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }
    // Maps the text to the game's letter codes, dropping characters without a code.
    public byte[] encodeCredentials(String text) {
        // First pass only counts, so the result can be allocated at its exact size; characters
        // whose code is 255 or above are skipped in both passes.
        int validLetterCount = 0;
        for (int i = 0; i < text.length(); i++) {
            if (this.engine.charToCode(text.charAt(i)) < 255) {
                validLetterCount++;
            }
        }
        if (validLetterCount > 0) {
            byte[] data = new byte [validLetterCount];
            int pos = 0;
            for (int i = 0; i < text.length(); i++) {
                int code = this.engine.charToCode(text.charAt(i));
                if (code < 255) {
                    data[pos] = (byte) code;
                    pos++;
                }
            }
            return data;
        }
        // Null rather than an empty array, so the dialogs can treat an empty or fully unencodable
        // entry as no input.
        return null;
    }
    /**
     * Same wait loop as promptLogin for a single name; Cancel returns null even if the box holds
     * text.
     */
    byte[] promptHeroName() {
        byte[] data = null;
        TextBox nameBox = new TextBox("Name", "", 12, TextField.EMAILADDR);
        nameBox.setCommandListener(this);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(cancelCommand);
        display.setCurrent(nameBox);
        boolean commandSend;
        do {
            waitForCommand();
            commandSend = (this.lastCommand == okCommand);
            data = encodeCredentials(nameBox.getString());
        } while (commandSend && data == null);
        display.setCurrent(this.engine);
        if (commandSend) {
            return data;
        } else {
            return null;
        }
    }
    public final void deleteSaves() {
        synchronized (this.lock) {
            clearRecordStore(saveStoreName);
            clearRecordStore(autoSaveStoreName);
        }
    }
    /**
     * Clears the engine state before loading, so fields missing from the autosave do not keep
     * values from the current game.
     */
    boolean restoreAutosave() throws Exception {
        boolean success;
        byte[] saveBytes;
        saveBytes = readRecord(autoSaveStoreName);
        success = (saveBytes != null);
        if (success) {
            this.engine.initState();
            this.engine.loadState(saveBytes, 0, false);
        }
        return success;
    }
    /**
     * Builds one slot from the autosave: bytes 0 and 1 are copied, bytes 2 to 9 get the current
     * time, and the autosave tail is copied from byte 10 on.
     */
    public final void saveSlot(int slot) {
        byte[] slots;
        byte[] autoSave;
        long time;
        int pos;
        slots = readRecord(saveStoreName);
        if (slots == null) {
            slots = new byte [this.heroCount * this.recordSize];
        }
        autoSave = readRecord(autoSaveStoreName);
        time = System.currentTimeMillis();
        int len;
        // Skips the autosave's first 10 bytes and a block whose length sits at index 10 plus two
        // bytes, e.g. autoSave[10] = 4 gives pos = 16 and copies length minus 16 bytes.
        pos = 10;
        pos += (2 + autoSave[pos]);
        len = autoSave.length - pos;
        int posInSlots;
        // Slots are fixed width, so slot 2 starts at byte 2 * recordSize.
        posInSlots = slot * this.recordSize;
        System.arraycopy(autoSave, 0, slots, posInSlots, 2);
        // bytes 2..9 of a slot hold the save time, most significant byte first
        for (int i = 0; i < 8; i++) {
            // The time is written from byte 9 back to byte 2, lowest byte first, which leaves it
            // big-endian for loadBestSlot to read back.
            slots[posInSlots + 9 - i] = (byte) time;
            time = time >> 8;
        }
        System.arraycopy(autoSave, pos, slots, posInSlots + 10, len);
        storeRecord(saveStoreName, slots);
        slots = null;
        System.gc();
    }
    /**
     * Lists the slots newest first, lets the player pick one and loads it; returns false on cancel
     * or any exception.
     */
    boolean loadBestSlot() {
        try {
            if (this.sortKeys == null) {
                this.sortKeys = new long[this.heroCount];
            }
            if (this.sortOrder == null) {
                this.sortOrder = new byte[this.heroCount];
            }
            byte[] slots = readRecord(saveStoreName);
            if (slots == null) {
                // With no save record every slot reads as zero, so all times are 0, no swaps
                // happen and the menu keeps slot order 0, 1, 2 and so on.
                slots = new byte [this.heroCount * this.recordSize];
            }
            int posInSlots = 0;
            for (int i = 0; i < this.heroCount; i++, posInSlots += this.recordSize) {
                long time = 0;
                for (int j = 2; j < 10; j++) {
                    // Rebuilds the 64-bit time from the eight big-endian bytes saveSlot wrote.
                    time = (time << 8) | (slots[posInSlots + j] & 0xff);
                }
                this.sortOrder[i] = (byte) i;
                this.sortKeys[i] = time;
            }
            // Selection sort, descending by time; sortOrder is swapped along with sortKeys so menu
            // position i still maps to its slot.
            for (int i = 0; i < this.heroCount; i++) {
                int maxIndex = i;
                for (int j = maxIndex + 1; j < this.heroCount; j++) {
                    if (this.sortKeys[j] > this.sortKeys[maxIndex]) {
                        maxIndex = j;
                    }
                }
                if (maxIndex != i) {
                    byte tempOrder = this.sortOrder[i];
                    this.sortOrder[i] = this.sortOrder[maxIndex];
                    this.sortOrder[maxIndex] = tempOrder;
                    long tempKey = this.sortKeys[i];
                    this.sortKeys[i] = this.sortKeys[maxIndex];
                    this.sortKeys[maxIndex] = tempKey;
                }
            }
            int choice = this.engine.runMenu(14, -1, this.heroCount, true);
            if (choice < 0) {
                return false;
            }
            // The menu returns a position in the sorted list, which is turned back into a slot
            // index before the byte offset is computed.
            this.engine.loadState(slots, this.sortOrder[choice] * this.recordSize, true);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }
    /**
     * Returns where chunkID starts within its resource file: the previous chunk's end, or 0 for
     * chunk 0 and for any chunk listed as a file start.
     */
    public int getChunkOffset(int section, int chunkID) {
        int offset;
        if (chunkID > 0) {
            offset = this.chunkSizeTable[section][chunkID - 1];
            for (int i = 0; i < this.chunkFileStarts[section].length; i++) {
                if (this.chunkFileStarts[section][i] == chunkID) {
                    offset = 0;
                }
            }
        } else {
            offset = 0;
        }
        return offset;
    }
    boolean loadChunk(int section, int chunkID) {
        int chunkOffset;
        int file;
        String fileString;
        String resourceString;
        DataInputStream dataInputStream;
        System.gc();
        chunkOffset = getChunkOffset(section, chunkID);
        // Stops at the first file whose start exceeds chunkID, so the decrement selects the last
        // file starting at or before it; with starts {0, 5, 9} and chunkID 6 the loop stops at 2
        // and file becomes 1.
        for (file = 0; file < this.chunkFileStarts[section].length; file++) {
            if (chunkID < this.chunkFileStarts[section][file]) {
                break;
            }
        }
        file--;
        dataInputStream = null;
        // Resource names are the section prefix plus the file index, e.g. section 1 and file 1
        // give /pics1.dat.
        fileString = this.chunkPrefixes[section] + file;
        resourceString = "/" + fileString + ".dat";
        InputStream inputStream = getClass().getResourceAsStream(resourceString);
        if (inputStream == null) {
            showError(fileString + " could not be opened. Program will be terminated.");
            destroyApp(false);
        } else {
            dataInputStream = new DataInputStream(inputStream);
        }
        try {
            dataInputStream.skipBytes(chunkOffset);
            // End offset minus start offset gives the chunk's length, which is then read into the
            // section's shared buffer.
            this.chunkLengths[section] = (short) (this.chunkSizeTable[section][chunkID] - chunkOffset);
            dataInputStream.readFully(this.chunks[section], 0, this.chunkLengths[section]);
            dataInputStream.close();
            inputStream = null;
        } catch (Exception ex) {
            return false;
        }
        System.gc();
        // A zero-length chunk counts as a failed load.
        return (this.chunkLengths[section] != 0);
    }
    // Appends the lowest len hex digits of num to the request URL.
    public final void appendHex(int len, int num) {
        int i, val;
        // Most significant digit first, in upper case; only the low 4 * len bits are used, so
        // appendHex(4, 300) adds 012C and appendHex(2, -2) adds FE.
        for (i = len - 1; i >= 0; i--) {
            val = (num >> (4 * i)) & 0x0f;
            if (val < 10) {
                this.urlBuilder.append((char) ('0' + val));
            } else {
                this.urlBuilder.append((char) ('A' + val - 10));
            }
        }
    }
    /**
     * Sends the array length as two hex digits, then two digits per byte.
     */
    public final void appendByteArrayHex(byte[] data) {
        appendHex(2, data.length);
        for (int i = 0; i < data.length; i++) {
            appendHex(2, data[i]);
        }
    }
    /**
     * Sends the query in urlBuilder and reads one status byte: 0 means success, a positive value
     * shows its message, and end of stream (-1) returns false with no alert.
     */
    public boolean sendToServer() {
        HttpConnection connection = null;
        InputStream in = null;
        int recv = -1;
        try {
            connection = (HttpConnection) Connector.open(this.urlBuilder.toString());
            connection.setRequestMethod(HttpConnection.GET);
            in = connection.openInputStream();
            Thread.yield();
            recv = in.read();
            if (recv > 0) {
                if (recv < this.errorMessages.length) {
                    showError(this.errorMessages[recv]);
                } else {
                    showError("unknown Error: " + recv);
                }
            }
        } catch (Exception ex) {
            showError(ex.toString());
        }
        try {
            // Both closes run even when opening failed, and their failures are ignored.
            in.close();
        } catch (Exception ex) {
        }
        try {
            connection.close();
        } catch (Exception ex) {
        }
        return (recv == 0);
    }
    /**
     * Sends the hero in five requests: the header fields, three sparse blocks of heroFile[4] and
     * the list from heroFile[5]. It stops at the first request the server rejects.
     */
    public boolean uploadHero(byte[][] heroFile) {
        if (!promptLogin("Save Hero")) {
            return false;
        }
        this.engine.redraw();
        int recv = -1;
        int i;
        this.engine.appendBlock(sectionBytes[102]);
        this.urlBuilder = new StringBuffer(serverUrlWithQuery);
        // Request type 0, then credentials; the two-digit prefixes before currentRecord, balance
        // and experience match their sizes of 1, 2 and 2 bytes.
        appendHex(2, 0);
        appendByteArrayHex(this.userName);
        appendByteArrayHex(this.password);
        appendHex(2, 2);
        appendHex(2, 5);
        appendHex(2, 1);
        appendByteArrayHex(heroFile[0]);
        appendHex(2, 1);
        appendHex(2, this.engine.currentRecord);
        appendByteArrayHex(heroFile[1]);
        appendHex(2, 2);
        appendHex(4, this.engine.balance);
        appendHex(2, 2);
        appendHex(4, this.engine.experience);
        if (!sendToServer()) {
            return false;
        }
        this.engine.drawProgress(1, 1, 5);
        int size = heroFile[4].length;
        // Request types 4 to 6 each cover 20 bytes of heroFile[4], starting at byte i * 20; the
        // last block is cut short when the array ends early.
        for (i = 0; i < 3; i++) {
            int offset = i * 20;
            this.urlBuilder = new StringBuffer(serverUrlWithQuery);
            appendHex(2, i + 4);
            appendByteArrayHex(this.userName);
            int sendCount = Math.min(20, size - offset);
            int nonZeroCount = 0;
            for (int j = 0; j < sendCount; j++) {
                if (heroFile[4][offset + j] != 0) {
                    nonZeroCount++;
                }
            }
            // The count is in bytes, two per pair, followed by absolute position and value for
            // each nonzero byte, e.g. only byte 25 equal to 7 in block 1 sends 02 19 07.
            appendHex(2, nonZeroCount * 2);
            for (int j = 0; j < sendCount; j++) {
                int pos = offset + j;
                if (heroFile[4][pos] != 0) {
                    appendHex(2, pos);
                    appendHex(2, heroFile[4][pos]);
                }
            }
            if (!sendToServer()) {
                return false;
            }
            this.engine.drawProgress(1, i + 1, 5);
        }
        // Request type 7 sends only the non-negative entries among the first 20 of heroFile[5],
        // preceded by how many there are.
        this.urlBuilder = new StringBuffer(serverUrlWithQuery);
        appendHex(2, 7);
        appendByteArrayHex(this.userName);
        int filledCount = 0;
        for (i = 0; i < 20; i++) {
            if (heroFile[5][i] >= 0) {
                filledCount++;
            }
        }
        appendHex(2, filledCount);
        for (i = 0; i < 20; i++) {
            if (heroFile[5][i] >= 0) {
                appendHex(2, heroFile[5][i]);
            }
        }
        if (!sendToServer()) {
            return false;
        }
        this.engine.drawProgress(1, 5, 5);
        return true;
    }
    /**
     * Logs in with request type 1 and, on status 0, rebuilds the engine state from a reply laid
     * out like the uploaded data.
     */
    boolean downloadHero() {
        int recv;
        DataInputStream in;
        HttpConnection connection;
        int section;
        int itemCount;
        int pos;
        int value;
        int len;
        if (!promptLogin("Load Hero")) {
            return false;
        }
        connection = null;
        in = null;
        recv = -1;
        try {
            this.engine.redraw();
            this.engine.appendBlock(sectionBytes[103]);
            this.urlBuilder = new StringBuffer(serverUrlWithQuery);
            appendHex(2, 1);
            appendByteArrayHex(this.userName);
            appendByteArrayHex(this.password);
            appendHex(2, 2);
            appendHex(2, 5);
            appendHex(2, 1);
            connection = (HttpConnection) Connector.open(urlBuilder.toString());
            connection.setRequestMethod(HttpConnection.GET);
            in = new DataInputStream(connection.openInputStream());
            Thread.yield();
            recv = in.readByte();
            if (recv == 0) {
                this.engine.initState();
                // The first byte is the length of the gameState[0] array that follows.
                this.engine.gameState[0] = new byte[in.read()];
                in.readFully(this.engine.gameState[0]);
                // Each bare read skips a length or size byte that the upload wrote before a field;
                // gameState[1] is filled to the size initState gave it.
                in.read();
                this.engine.currentRecord = in.readByte();
                in.read();
                in.readFully(this.engine.gameState[1]);
                in.read();
                this.engine.balance = in.readShort();
                in.read();
                this.engine.experience = in.readShort();
                this.engine.drawProgress(1, 1, 5);
                // Each section gives a byte count, two per pair, and absolute positions; positions
                // not listed keep their values from initState.
                for (section = 0; section < 3; section++) {
                    itemCount = in.readUnsignedByte() / 2;
                    for (int j = 0; j < itemCount; j++) {
                        pos = in.readUnsignedByte();
                        value = in.readByte();
                        this.engine.gameState[4][pos] = (byte) value;
                    }
                    this.engine.drawProgress(1, section + 1, 5);
                }
                len = in.readUnsignedByte();
                for (int i = 0; i < len; i++) {
                    this.engine.gameState[5][i] = in.readByte();
                }
                this.engine.drawProgress(1, 5, 5);
            } else {
                this.display.setCurrent(this.engine);
                if (recv > 0 && recv < this.errorMessages.length) {
                    showError(this.errorMessages[recv]);
                } else {
                    showError("unknown Error: " + recv);
                }
            }
        } catch (Exception ex) {
            showError(ex.toString());
            // Any exception, including a truncated reply, is reported as failure even if the
            // status byte was 0.
            recv = -1;
        }
        try {
            in.close();
        } catch (Exception ex) {
        }
        try {
            connection.close();
        } catch (Exception ex) {
        }
        this.display.setCurrent(this.engine);
        return (recv == 0);
    }
    /**
     * Blocks the caller until the alert is dismissed, then returns to the canvas.
     */
    public final void showError(String message) {
        Alert msg = new Alert("Error", message, null, null);
        msg.setTimeout(Alert.FOREVER);
        // shown after any queued setCurrent(engine); only its OK ends the wait (the canvas's showNotify notifies too)
        msg.setCommandListener(this);
        // A dismiss left over from an earlier alert would otherwise end this wait before the alert
        // is shown.
        this.lastCommand = null;
        display.setCurrent(msg);
        while (this.lastCommand != Alert.DISMISS_COMMAND) {
            waitForCommand();
        }
        display.setCurrent(this.engine);
    }
    /**
     * Synchronized because notify needs this object's monitor; it wakes one thread blocked in
     * waitForCommand.
     */
    public final synchronized void commandAction(Command command, Displayable screen) {
        this.lastCommand = command;
        this.notify();
    }
}
