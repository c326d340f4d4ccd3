/*
 * Hosts the game canvas and its thread, keeps save games in RMS record stores, loads text and
 * picture data piecewise from resource files, and uploads or downloads a hero through HTTP GET
 * requests whose parameters are hex digits appended to one URL. Dialogs and error alerts block the
 * calling thread in waitForCommand until commandAction records the pressed command in lastCommand
 * and notifies. askCredentials fills userNameBytes and passwordBytes, which uploadHero and
 * downloadHero then write into requestBuffer before sendRequest or their own connection reads the
 * reply. startApp must create the canvas before any other method runs, since most of them go
 * through game and display.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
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

public final class DsaMidlet extends MIDlet implements CommandListener {
    // Fehlermeldungen des Servers, nach Statuscode
    public String[] errorMessages;

    // Handler Variablen
    public GameCanvas game;
    /**
     * Stays null until the first startApp, which uses it to run setup only once.
     */
    public Display display;
    public Command okCommand;
    /**
     * Written by commandAction and read by a dialog after waitForCommand returns.
     */
    Command lastCommand;

    // Spielstände
    public int recordCount;
    /**
     * Each of these stores is meant to hold a single record, which saveRecord rewrites whole.
     */
    public final String saveRecordName = "savegame";
    public final String autoSaveName = "autosave";
    public int recordSize;
    /**
     * Slot timestamps, sorted newest first by restoreSortedRecord and kept parallel to
     * recordOrder; both arrays are created on first use.
     */
    long[] recordKeys;

    /**
     * Slot numbers in the same sorted order as recordKeys, so position i maps to the real slot
     * recordOrder[i].
     */
    byte[] recordOrder;

    // Text- und Bilddaten, stückweise geladen
    public final byte[][] chunks = new byte[3][];
    public final int[] chunkLengths = new int[3];

    public final short[] chunkIndex = new short[3];
    /**
     * chunkTable[file][ptr] is the end offset of entry ptr inside its chunk file, counted from
     * that chunk's start.
     */
    public final short[][] chunkTable = new short[3][];

    /**
     * chunkSkips[file] lists, in ascending order, the first entry number of each chunk;
     * loadChunk's search depends on that order.
     */
    public final short[][] chunkSkips = new short[3][];

    /**
     * Resource names are a prefix plus chunk number, e.g. "/text1.dat".
     */
    public final String[] chunkPrefixes = { "text", "pics" };

    /**
     * Shares the canvas's initialArrays; entries 101 and 102 are passed to loadHeroBlock for
     * upload and download.
     */
    byte[][] gameData;
    public Thread gameThread;

    /**
     * Credentials in the form sent to the server: encodeName codes, each passed once more through
     * game.encodeByte.
     */
    public byte[] userNameBytes;
    public byte[] passwordBytes;

    public Command sendCommand;
    public Command cancelCommand;

    /**
     * sendCommand and okCommand share the OK type, so dialogs tell them apart by identity against
     * lastCommand.
     */
    public DsaMidlet() {
    	this.okCommand = new Command("OK", Command.OK, 1);
    	this.sendCommand = new Command("Send", Command.OK, 1);
    	this.cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    	this.errorMessages = new String[]{"OK", "unknown user", "Wrong password or user name unavailable. Please try again.", "You have already completed this adventure."};
    }

    public void startApp() {
    	// The display check makes later startApp calls, e.g. after pauseApp, return without
    	// creating a second canvas or thread.
    	System.gc();
        if (display == null) {
            this.game = new GameCanvas(this);
            this.gameData = this.game.initialArrays;
            this.display = Display.getDisplay(this);
            this.display.setCurrent(this.game);
        } else
            return;

        System.gc();
        // Game data is loaded before the thread starts, so the game loop begins with it in place.
        this.game.loadGameData();

        // Spiel-Thread starten
        System.gc();
        this.gameThread = new Thread(this.game);
        this.gameThread.start();
    }

    public void pauseApp() {
        this.notifyPaused();
    }

    public void destroyApp(boolean to_clean_up) {
    	// Only drops the references before notifyDestroyed.
    	this.gameThread = null;
    	this.game = null;

        System.gc();
        this.notifyDestroyed();
    }

    /**
     * Blocking credential dialog; returns true only after Send with both fields holding at least
     * one encodable character.
     */
    boolean askCredentials(String title) {
        // Text eingeben
        boolean confirmed;

        Form textInput = new Form(title);
        TextField userText = new TextField("username", "", 12, TextField.EMAILADDR);
        TextField passText = new TextField("password", "", 12, TextField.PASSWORD | TextField.EMAILADDR);
        textInput.append(userText);
        textInput.append(passText);
        textInput.setCommandListener(this);
        textInput.addCommand(sendCommand);
        textInput.addCommand(cancelCommand);
        display.setCurrent(textInput);

        do {
            // Cleared before each wait so a rejected earlier attempt leaves nothing behind.
            this.userNameBytes = this.passwordBytes = null;
            System.gc();
            this.waitForCommand();
            confirmed = lastCommand == sendCommand;
            // Encoded even after Cancel; the loop ends then, and the bytes are not used because
            // confirmed is false.
            this.userNameBytes = encodeName(userText.getString());
            this.passwordBytes = encodeName(passText.getString());
        } while (confirmed && (this.userNameBytes == null || this.passwordBytes == null));

        // Second encoding pass, applied only when confirmed, so the arrays hold encodeByte results
        // from here on.
        if (confirmed) {
            for (int i=0; i < this.userNameBytes.length; i++)
                this.userNameBytes[i] = (byte) this.game.encodeByte(this.userNameBytes[i]);
            for (int i=0; i < this.passwordBytes.length; i++)
                this.passwordBytes[i] = (byte) this.game.encodeByte(this.passwordBytes[i]);

        }

        // Zurück zum Spiel
        display.setCurrent(this.game);

        return confirmed;
    }

    /**
     * wait releases this monitor, which lets the synchronized commandAction run, set lastCommand
     * and notify; an interrupt is swallowed and returns like a command. Callers must not be on the
     * thread that delivers commands, or commandAction could never run.
     */
    public synchronized void waitForCommand() {
        try{
    	    this.wait();
        } catch (Exception e) {}
    }

    /**
     * clearRecords deletes the whole store first, so the new data becomes the only record and
     * loadRecord finds it as the first id. Returns false, after showing the error, if opening or
     * adding fails.
     */
    boolean saveRecord(String name, byte[] data) {
        // Daten in RecordStore werfen
        boolean success = true;

        RecordStore record = null;

        this.clearRecords(name);

        try {
            record = RecordStore.openRecordStore(name, true);
            record.addRecord(data, 0, data.length);
        } catch (Exception e) {
            this.showError(e.toString());
            success = false;
        }
        try {
            // record is still null when opening failed; the resulting exception is swallowed with
            // the rest.
            record.closeRecordStore();
        } catch (Exception e) {

        }
        return success;
    }

    /**
     * Returns the first record of an existing store, or null when the store is missing, empty or
     * unreadable, since every failure is swallowed.
     */
    byte[] loadRecord(String name) {
        byte[] data = null;
        RecordStore record = null;

        RecordEnumeration enumer = null;
        try {
            record = RecordStore.openRecordStore(name, false);
            enumer = record.enumerateRecords(null, null, false);
            data = record.getRecord(enumer.nextRecordId());
        } catch (Exception e) {}

        if (enumer != null){
            enumer.destroy();
        }

        try {
            record.closeRecordStore();
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Deletes every record and then the store itself; a missing store makes each step fail
     * silently.
     */
    void clearRecords(String name) {
        RecordStore rs = null;
        RecordEnumeration renum = null;

        try {
            rs = RecordStore.openRecordStore(name, false);
            renum = rs.enumerateRecords(null, null, false);
            while(renum.hasNextElement()) {
                rs.deleteRecord(renum.nextRecordId());
            }
        }
        catch (Exception e){
        }

        if (renum != null){
            renum.destroy();
        }
        try {
            // The store is closed before deleteRecordStore, which refuses to delete a store that
            // is still open.
            rs.closeRecordStore();
        } catch (Exception e) {

        }
        try {
        	RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {}
    }

    /**
     * Two passes: the first counts characters with a non-negative encodeChar code, the second
     * fills an array of exactly that size. A five-character name with one unencodable character
     * gives four bytes; an empty or wholly unencodable name gives null.
     */
    public byte[] encodeName(String name) {
        // Nur Zeichen übernehmen, die das Spiel kodieren kann
        int numBytes = 0;
        int pos = 0;
        byte[] buf = null;

        for (int i=0; i < name.length(); i++){
            if ((this.game.encodeChar(name.charAt(i))) >= 0)
                numBytes++;
        }
        if (numBytes > 0) {
            buf = new byte[numBytes];
            for (int i=0; i < name.length(); i++){
                int code = this.game.encodeChar(name.charAt(i));
                if (code >= 0)
                    buf[pos++] = (byte) code;
            }
            return buf;
        } else
            return null;
    }

    /**
     * Same blocking pattern as askCredentials with a single TextBox; OK with nothing encodable
     * asks again, Cancel returns null. Unlike the credentials, these bytes are not passed through
     * encodeByte.
     */
    byte[] promptName() {
        // Namen eingeben
        TextBox box;
        boolean confirmed = true;
        byte[] buf = null;

        box = new TextBox("Name", "", 12, TextField.EMAILADDR);
        box.setCommandListener(this);
        box.addCommand(this.okCommand);
        box.addCommand(this.cancelCommand);
        display.setCurrent(box);
        do {
            this.waitForCommand();
            confirmed = lastCommand == this.okCommand;
            buf = encodeName (box.getString ());
        } while (confirmed && buf == null);
        // Mit den Namensdaten zurück ins Spiel
        display.setCurrent(this.game);
        return confirmed ? buf : null;
    }

    void clearSaves() {
        this.clearRecords(this.saveRecordName);
        this.clearRecords(this.autoSaveName);
    }

    /**
     * initArrays runs before restoreState reads the autosave from offset 0; the checkpoint path
     * passes true as the last argument instead.
     */
    boolean loadAutosave() {
        byte[] buf = null;

        if ((buf = this.loadRecord(this.autoSaveName)) != null) {
            this.game.initArrays();
            this.game.restoreState(buf, 0, false);
            return true;
        } else
            return false;
    }

    /**
     * Builds slot number slot from the autosave: bytes 0–1 copied from its start, bytes 2–9 a
     * timestamp, and from byte 10 the autosave data that follows its header. Other slots of the
     * existing record are kept, and a missing record starts as all zeros.
     */
    void saveCheckpoint(int slot) {
        byte[] buf = null;

        if ((buf = loadRecord(this.saveRecordName)) == null)
            buf = new byte[this.recordCount * this.recordSize];
        System.err.println("Checkpoints: " + buf.length);

        byte[] tmp = this.loadRecord(this.autoSaveName);

        long value = System.currentTimeMillis();

        // The header end is read from autosave byte 10: if tmp[10] is 5, start is 10 + 5 + 2 = 17
        // and tmp[17..] lands at slot byte 10.
        int start = 9 + 1 + (tmp[9 + 1] + 2);
        int length = tmp.length - start;
        int dest = slot * recordSize;

        System.arraycopy(tmp, 0, buf, dest, 2);
        // Zeitstempel (8 Bytes, big-endian) hinter die ersten 2 Bytes schreiben
        for (int i=0; i < 8; i++) {
            // i = 0 puts the lowest byte at dest + 9 and i = 7 the highest at dest + 2, the order
            // restoreSortedRecord reads back by shifting left.
            buf[dest + 9 - i] = (byte) value;
            value >>= 8;
        }

        System.arraycopy(tmp, start, buf, dest + 9 + 1, length);
        this.saveRecord(this.saveRecordName, buf);
        buf = null;
        System.gc();
    }

    /**
     * Reads each slot's timestamp from bytes 2–9, sorts newest first, and restores the slot at the
     * position game.findSlot returns; empty slots have key 0 and sort last. Any exception or a
     * negative findSlot result gives false.
     */
    boolean restoreSortedRecord() {
        int dest;
        byte[] buf = null;
        long key = 0;

        if (this.recordKeys == null)
            this.recordKeys = new long[this.recordCount];
        if (this.recordOrder == null)
            this.recordOrder = new byte[this.recordCount];
        try {
            buf = loadRecord(this.saveRecordName);


            if (buf == null)
                buf = new byte[this.recordCount * this.recordSize];

            // Zeitstempel jedes Spielstands lesen
            dest = 0;
            // With no stored record the zero buffer makes every key 0, keeping slot order 0, 1, 2,
            // and so on.
            for (int i=0; i < this.recordCount; i++) {
                key = 0;
                for (int j=2; j < 10; j++)
                    key = (key << 8) | (buf[dest+j] & 0xFF);
                this.recordOrder[i] = (byte) i;
                this.recordKeys[i] = key;
                dest += this.recordSize;
            }

            /* sort records, newest first */
            for (int i=0; i < this.recordCount; i++) {
                // Selection sort: moves the largest remaining key to position i, swapping
                // recordOrder along with it.
                dest = i;
                for (int j=dest + 1; j < this.recordCount; j++)
                    if (this.recordKeys[j] > this.recordKeys[dest])
                        dest = j;
                if (dest != i) {
                    // switch
                    byte tmpRecordOrder = this.recordOrder[i];
                    this.recordOrder[i] = this.recordOrder[dest];
                    this.recordOrder[dest] = tmpRecordOrder;
                    long tmpRecordKeys = this.recordKeys[i];
                    this.recordKeys[i] = this.recordKeys[dest];
                    this.recordKeys[dest] = tmpRecordKeys;
                }
            }
            // Example: keys 100, 300, 0 for slots 0–2 sort to order 1, 0, 2, so position 0
            // restores slot 1 from offset recordSize.
            dest = this.game.findSlot(14, -1, this.recordCount, true);

            if (dest >= 0) {
                this.game.restoreState(buf, this.recordOrder[dest] * this.recordSize, true);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * An entry starts where the previous one ends, unless it is the first of a chunk. With table
     * 40, 90, 30 and skips 0, 2: ptr 1 starts at 40, ptr 2 at 0.
     */
    public int getChunkOffset(int file, int ptr) {
        if (ptr > 0) {
            int offset = this.chunkTable[file][ptr-1];
            // am Anfang eines Stücks beginnt der Offset wieder bei 0
            for (int i=0; i < this.chunkSkips[file].length; i++)
                if (this.chunkSkips[file][i] == ptr)
                    offset = 0;
            return offset;
        }
        return 0;
    }

    /**
     * Reads entry ptr of file kind file into chunks[file], which must already be allocated large
     * enough. Returns false on a read failure or a zero-length entry.
     */
    boolean loadChunk(int file, int ptr) {
        int chunkId = 0;
        String chunk = null;
        String chunkFile = null;
        DataInputStream stream = null;
        InputStream input = null;
        int offset = 0;

        System.gc();

        /* determine which chunk the pointer's in */
        for (chunkId=0; chunkId < this.chunkSkips[file].length && ptr >= this.chunkSkips[file][chunkId]; chunkId++){}
        // The loop stops at the first chunk starting after ptr, so one step back gives the chunk
        // holding it: with skips 0, 2, ptr 1 gives chunk 0 and ptr 2 gives chunk 1.
        chunkId--;

        chunk = this.chunkPrefixes[file] + chunkId;
        offset = getChunkOffset(file, ptr);

        chunkFile = "/" + chunk + ".dat";
        input = this.getClass().getResourceAsStream(chunkFile);
        if (input == null) {
            showError(chunk + " could not be opened. Program will be terminated.");
            // With no stream the read below fails, so the method also returns false.
            destroyApp(false);
        } else
            stream = new DataInputStream(input);

        try {
            stream.skipBytes(offset);

            // Length is this entry's end minus its start, both relative to the chunk: ptr 1 in the
            // example reads 90 - 40 = 50 bytes.
            this.chunkLengths[file] = (short) (this.chunkTable[file][ptr] - offset);

            stream.readFully(this.chunks[file], 0, this.chunkLengths[file]);
            stream.close();
        } catch (Exception e) {
            return false;
        }

        System.gc();

        return this.chunkLengths[file] != 0;
    }

    // Hängt die unteren 'nibbles' Hex-Ziffern von base an den Request an
    public void appendHex(int nibbles, int base) {
        // Only the low bits count: appendHex(2, 0x3C) adds "3C" and a byte of -1 adds "FF".
        for (int i=nibbles - 1; i >= 0; i--) {
            int nibble = (base >> (4*i)) & 0xF;
            if (nibble < 10)
                this.requestBuffer.append((char)('0' + nibble));
            else
                this.requestBuffer.append((char)('A' + nibble - 10));
        }
    }

    // Länge und Inhalt eines Bytearrays als Hex anhängen
    void appendByteArray(byte[] data) {
        // The length takes two hex digits, so arrays must stay below 256 bytes to be sent whole.
        this.appendHex(1 + 1, data.length);
        int i=0;
        for (i=0; i < data.length; i++)
            this.appendHex(1 + 1, data[i]);
    }

    StringBuffer requestBuffer;

    /**
     * Every request is this URL followed by a hex string built in requestBuffer.
     */
    public final String serverUrl = "http://server.example/dsaServer?x=";

    /**
     * The first reply byte is the status: 0 returns true, a positive value shows its message, and
     * an empty reply (-1) or any exception returns false. The close calls swallow failures,
     * including a connection that never opened.
     */
    public boolean sendRequest() {
        HttpConnection dsaCon = null;
        InputStream data = null;
        int status = -1;

        try {
            dsaCon = (HttpConnection) Connector.open(requestBuffer.toString());
            dsaCon.setRequestMethod(HttpConnection.GET);
            data = dsaCon.openInputStream();
            if ((status = data.read()) > 0) {
                if (status < this.errorMessages.length)
                    showError(this.errorMessages[status]);
                else
                    showError("unknown Error: " + status);
            }
        } catch (Exception e) {
            showError(e.toString());
        }
        try {
            data.close();
        } catch (Exception e) {

        }
        try {
            dsaCon.close();
        } catch (Exception e) {
        }
        return status == 0;
    }

    /**
     * Sends the hero in five requests, stopping at the first failure: opcode 0 with name, password
     * and main fields, three sparse blocks with opcodes 4–6, and opcode 7 with a value list. Only
     * the first request carries the password.
     */
    public boolean uploadHero(byte[][] heroGame) {
        boolean confirmed = askCredentials("Save Hero");

        if (confirmed == false)
            return false;
        this.game.clearBackground();

        this.game.loadHeroBlock(this.gameData[101]);

        this.requestBuffer = new StringBuffer(this.serverUrl);

        this.appendHex(1 + 1, 0);

        this.appendByteArray(this.userNameBytes);
        this.appendByteArray(this.passwordBytes);

        this.appendHex(1 + 1, 2);
        this.appendHex(1 + 1, 3);
        // Each field is preceded by one tag byte; downloadHero skips the same tag bytes when
        // reading.
        this.appendHex(1 + 1, 1);

        this.appendByteArray(heroGame[0]);
        this.appendHex(1 + 1, 1);
        this.appendHex(1 + 1, this.game.heroClass);
        this.appendByteArray(heroGame[1]);

        this.appendHex(1 + 1, 2);

        // Four hex digits send 16 bits, matching readShort on download.
        this.appendHex(1 + 1 + 1 + 1, this.game.heroExp);
        this.appendHex(1 + 1, 2);
        this.appendHex(1 + 1 + 1 + 1, this.game.heroMoney);

        if (!this.sendRequest())
            return false;
        this.game.updateProgress(1, 1, 5);

        int i, j, k;
        int size = heroGame[4].length;

        // heroGame[4] in drei Blöcken zu je 20 Bytes senden, nur Werte ungleich 0
        for (i=0; i < 3; i++) {
            int offset = i*20 + 0;

            this.requestBuffer = new StringBuffer(this.serverUrl);
            this.appendHex(1 + 1,  4 + i);
            this.appendByteArray(this.userNameBytes);

            int count = Math.min(20, size - offset);
            for (j=0, k=0; k < count; k++)
                j += heroGame[4][offset + k] != 0?1:0;

            // The count is in bytes of index-value pairs: if block i = 1 (offsets 20–39) has only
            // offsets 22 and 35 non-zero, it sends 04, 16, value, 23, value.
            this.appendHex(1 + 1, j*2);
            for (k=0; k < Math.min(20, size - offset); k++)
                if (heroGame[4][offset + k] != 0) {
                    this.appendHex(1 + 1, offset + k);
                    this.appendHex(1 + 1, heroGame[4][offset + k]);
                }

            if (!this.sendRequest())
                return false;
            this.game.updateProgress(1, 1 + i, 5);
        }

        this.requestBuffer = new StringBuffer(this.serverUrl);
        this.appendHex(1 + 1, 7);
        this.appendByteArray(this.userNameBytes);
        // Only the first 20 entries of heroGame[5] are checked; negative entries are left out and
        // the rest sent compacted, so their positions are not kept.
        for (i=j=0; i < 20; i++)
            j += heroGame[5][i] >= 0?1:0;

        this.appendHex(1 + 1, j);
        for (j=0, i=0; i < 20; i++)
            if (heroGame[5][i] >= 0) {
                this.appendHex(1 + 1, heroGame[5][i]);
            }

        if (!this.sendRequest())
            return false;
        this.game.updateProgress(1, 5, 5);
        return true;
    }

    /**
     * Sends opcode 1 with the credentials, then reads a status byte; on 0 the hero fields follow
     * in upload order, each behind a tag byte that is skipped. Returns true only for status 0 read
     * without an exception.
     */
    boolean downloadHero() {
        boolean confirmed = true;


        HttpConnection dsaServer = null;
        DataInputStream data = null;
        int tag = -1;
        int size = -1;

        confirmed = askCredentials("Load Hero");

        if (confirmed == false)
            return false;

        try {
            this.game.clearBackground();
            this.game.loadHeroBlock(this.gameData[102]);
            this.requestBuffer = new StringBuffer(this.serverUrl);

            this.appendHex(1 + 1, 1);
            this.appendByteArray(this.userNameBytes);
            this.appendByteArray(this.passwordBytes);
            this.appendHex(1 + 1, 2);
            this.appendHex(1 + 1, 3);
            this.appendHex(1 + 1, 1);
            dsaServer = (HttpConnection) Connector.open(requestBuffer.toString());
            dsaServer.setRequestMethod(HttpConnection.GET);
            data = new DataInputStream(dsaServer.openInputStream());
            // Status 0: danach folgen die Heldendaten
            if ((tag = (int) data.readByte()) == 0) {

                this.game.initArrays();

                size = data.read();
                // gameState[0] is sized from the received length, while gameState[1] is filled
                // into its existing array, so the server must send exactly that many bytes.
                this.game.gameState[0] = new byte[size];
                data.readFully(this.game.gameState[0]);

                data.read();

                this.game.heroClass = data.readByte();

                data.read();
                data.readFully(this.game.gameState[1]);

                data.read();

                this.game.heroExp = data.readShort();

                data.read();
                this.game.heroMoney = data.readShort();

                this.game.updateProgress(1, 1, 5);
                for (int i=0; i < 3; i++) {
                    // Paare aus Index und Wert
                    int count = data.readUnsignedByte() / 2;

                    for (int j=0; j < count; j++) {
                        int index = data.readUnsignedByte();
                        this.game.gameState[4][index] = data.readByte();
                    }
                    this.game.updateProgress(1, 1 + i, 5);
                }

                for (int i=0, count = data.readUnsignedByte(); i < count; i++) {
                    // Values land at positions 0 to count-1, which matches the compacted upload.
                    this.game.gameState[5][i] = data.readByte();
                }

                this.game.updateProgress(1, 5, 5);
            } else {
                this.display.setCurrent(this.game);
                // readByte is signed, so a negative status falls through to the unknown-error
                // message.
                if (tag > 0 && tag < this.errorMessages.length)
                    showError(this.errorMessages[tag]);
                else
                    showError("unknown Error: " + tag);
            }
        } catch (Exception e) {
                tag = -1;
                showError(e.toString());
        }
        try {
            data.close();
        } catch (Exception e) {

        }
        try {
            dsaServer.close();
        } catch (Exception e) {
        }
        this.display.setCurrent(this.game);
        return tag == 0;
    }

    void showError(String text) {
        // With FOREVER the alert stays until dismissed and then returns to the game; the caller
        // then blocks in waitForCommand.
        Alert alert = new Alert("Error", text, null, null);
        alert.setTimeout(Alert.FOREVER);
        this.display.setCurrent(alert, this.game);
        this.waitForCommand();
    }

    /**
     * Must be synchronized, because notify needs the monitor that waitForCommand waits on; it
     * wakes one waiting thread.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        lastCommand = command;
        // Der wartende Thread wird geweckt
    	this.notify();
    }
}
