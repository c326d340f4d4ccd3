/*
 * A MIDlet that loads a locale-specific string table and a packed resource file, keeps license,
 * game state and settings in masked record stores, checks the license and trial period before
 * play, and runs a menu state machine over a game canvas and several list and form screens.
 * startApp runs loadSettings, which calls loadResources and then loadGame. It then calls
 * createCanvas and checkAndShowLicense, builds the commands and forms, and enters state 7.
 * commandAction and handleCommand turn user input into changeState calls. The static resource
 * fields are shared by every caller: setResourceOwner must run before openResourceStream or
 * readResourceEntry, and both of those set resourceType, and the stream path also resourceLength,
 * for the caller to read straight after.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet
    implements CommandListener
{
    public String ownerName;
    public String aboutText;
    
  
    /**
     * Indexes used below: 0 is the license record, 1 the game state and 2 the key/value settings;
     * writeRecord keeps each store at one record.
     */
    private final String[] recordStoreNames = {
        "RSF6", "RSHS7", "RSAD8"
    };
    /**
     * Ten bytes, read from and written to the license record as they are; loadGame zeroes them
     * when the stored record does not match this device.
     */
    public byte licenseKey[];
    public Display display;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrationOn;
    /**
     * Set by every writeRecord call, true after a failed write, and read by checkAndShowLicense to
     * show a storage warning instead of starting play.
     */
    boolean saveFailed;
    
    private String xorKeySource;
    public Command exitCommand;
    /**
     * String keys to string values, filled from store 2 in loadGame and written back as a whole by
     * saveSettings.
     */
    Hashtable settings;
    /**
     * Starts empty so getString can tell that no table has been loaded yet; loadStringTable grows
     * it as needed.
     */
    public String stringTable[] = new String[0];
    /**
     * Flat 4-byte entries filled by loadLookup and searched by lookupValue.
     */
    byte[] lookupTable;
    byte[] xorKeyBytes;
    
    static Object resourceOwner;
    static String resourceName;
    static int resourceLength;
    static int resourceType;
    static byte[] cachedResource;
    static byte[] resourceIndex;
    static RecordStore resourceStore;
    /**
     * While true, setResourceOwner keeps the whole resource file in memory, so entries are copied
     * from the array instead of being read again from the jar.
     */
    static boolean useCache;
    /**
     * Seeded from the clock when the class loads, so nextRandom gives a different sequence on each
     * run.
     */
    static long randomSeed;

    static
    {
        System.gc();
        useCache = true;
        randomSeed = System.currentTimeMillis();
    }

    public String playerName;
    public int maxEntries;
    public int savedEntryCount;
    public long startTime;
    public String entryNames[];
    public int entryScores[];
    public int level;
    public int featureFlags;
    /**
     * Integer stored after the key in the license record and written back unchanged by
     * saveLicense.
     */
    int licenseCheck;
    public boolean registered;
    public Command registerCommand;
    public Command startCommand;
    public Command cancelCommand;
    private TextBox nameBox;
    /**
     * Set by handleCommand to 1 after register, 2 after start and 3 after cancel; a rejected name
     * leaves it unchanged.
     */
    private int nameEntryResult;
    GameScreen gameCanvas;
    public Command continueCommand;
    public Command newGameCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command mainMenuCommand;
    public Command backCommand;
    public Command optionsCommand;
    public Command scoresCommand;
    public Command quitCommand;
    public Command dynamicCommands[];
    Form aboutForm;
    public Form helpForm;
    List optionsList;
    public List menuList;
    /**
     * State codes used by changeState: 1 menu, 2 game, 3 scores, 4 help, 5 about, 6 options, 7
     * initial canvas.
     */
    public int previousState;
    public int currentState;
    public int extraCommandCount;
    public boolean gameStarted;
    boolean gameInitialized;
    boolean firstStart;
    public boolean scoresEnabled;
    public boolean optionsEnabled;
    public boolean aboutEnabled;
    /**
     * Position of each option in optionsList, or -1 when that option is not listed; commandAction
     * reads -1 as off.
     */
    int soundOptionIndex;
    int musicOptionIndex;
    int vibrationOptionIndex;
    GameScreen createdCanvas;

    public GameMidlet()
    {
        ownerName = null;
        aboutText = "\n(c) 2003\nSample Studio\n\nwww.studio.example\n\nVersion: ";
        licenseKey = new byte[10];
        soundOn = true;
        musicOn = true;
        vibrationOn = true;
        saveFailed = false;
        xorKeySource = "Afgh6Sg";
        settings = new Hashtable();
        maxEntries = 5;
        registered = true;
        // State 7 is the initial canvas, so a resume before any other state re-enters it.
        currentState = 7;
        extraCommandCount = 0;
        gameStarted = false;
        gameInitialized = false;
        firstStart = true;
        scoresEnabled = true;
        optionsEnabled = true;
        aboutEnabled = true;
        soundOptionIndex = -1;
        musicOptionIndex = -1;
        vibrationOptionIndex = -1;
        gameCanvas = null;
        createdCanvas = null;
    }
    
    /**
     * Returns a constant true, so checkAndShowLicense skips its license-message branch and goes on
     * to the trial and save checks.
     */
    public final boolean checkLicense()
    {
 
        return true;
    }

    /**
     * With false, initNameBox adds no register command, so the name box offers only start and
     * cancel.
     */
    public boolean hasRegisterOption()
    {
        return false;
    }

    /**
     * Receives every command that handleCommand does not handle itself; it is empty, so such
     * commands do nothing.
     */
    public void onOtherCommand(Command command, Displayable displayable)
    {
    }

    /**
     * A null result makes checkAndShowLicense build its message from strings 16 and 17.
     */
    public String getLicenseMessage()
    {
        return null;
    }
    
    
    // parse string table for the current locale
    
    public void loadStringTable(DataInputStream datainputstream)
    {
        try
        {
            String locale;
            if((locale = System.getProperty("microedition.locale")) == null)
                locale = "";
            // The header search stops at the first section whose name is a prefix of the device
            // locale, so "en" matches "en-US". When none match, the loop ends on the last section,
            // which acts as the fallback; a section named "" matches any locale.
            int sectionCount = datainputstream.readInt();
            int sectionIndex = 0;
            // bytesRead counts the bytes read so far: 4 for the count, then per entry 2 for the UTF
            // length, the name chars and 4 for the offset. This assumes one byte per name char.
            int bytesRead = 4;
            String sectionLocale;
            int sectionOffset;
            do
            {
                sectionLocale = datainputstream.readUTF();
                sectionOffset = datainputstream.readInt();
                bytesRead += 4 + sectionLocale.length() + 2;
            } while(++sectionIndex < sectionCount && !locale.startsWith(sectionLocale));

            // Jumps from the end of the header to the chosen section; one entry "en" at offset 20
            // gives bytesRead = 4+2+2+4 = 12 and skips 8 bytes.
            datainputstream.skip(sectionOffset - bytesRead);
            int entryCount = datainputstream.readInt();
            int maxIndex = datainputstream.readInt();
            // Grows the table to maxIndex+1 and keeps the earlier strings, so loading several
            // sections merges them; indexes the section does not list stay null.
            if(maxIndex > stringTable.length - 1)
            {
                String oldTable[] = stringTable;
                stringTable = new String[maxIndex + 1];
                System.arraycopy(oldTable, 0, stringTable, 0, oldTable.length);
            }
            for(int i = 0; i < entryCount; i++)
            {
                int index = datainputstream.readInt();
                stringTable[index] = datainputstream.readUTF();
            }

        }
        catch(Exception _ex) { }
    }
    
    
    // get string from string table
    public String getString(int i)
    {
        // Loads the table on first use; once a table has loaded its length is no longer 0, so the
        // resource is parsed only once.
        if(stringTable.length == 0)
            loadStringTable(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
        return stringTable[i];
    }

    public void loadLookup(int i)
    {
        lookupTable = readResourceEntry(i);
    }

    /**
     * Each 4-byte entry is a big-endian unsigned 16-bit key followed by a signed 16-bit value. The
     * cast to short gives the value its sign, so the bytes FF FE read as -256 + 254 = -2. It
     * returns -1 when the key is absent, and a stored -1 cannot be told apart from that.
     * loadLookup must run first.
     */
    public int lookupValue(int i)
    {
        for(int j = 0; j < lookupTable.length; j += 4)
            if(i == ((lookupTable[j] & 0xff) << 8) + (lookupTable[j + 1] & 0xff))
                return ((short)((lookupTable[j + 2] & 0xff) << 8) + (lookupTable[j + 3] & 0xff));

        return -1;
    }
    
    public void loadResources()
    {
        // Strings load first because loadGame's name box calls getString. The saved game loads
        // only once, and then the packed resource file becomes the current resource source.
        loadStringTable(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
        if(entryNames == null)
            loadGame();
        setResourceOwner(this, "/res.raw");

    }

    /**
     * A null value removes the key; save true writes all settings to storage at once.
     */
    public void putSetting(String key, String value, boolean save)
    {
        if(value == null)
            settings.remove(key);
        else
            settings.put(key, value);
        if(save)
            saveSettings();
    }

    public String getSetting(String key)
    {
        return (String)settings.get(key);
    }

    /**
     * Opens the store without creating it, so a missing store raises and gives null; an empty
     * store also gives null. It reads the record whose id is one below the next id, which is the
     * most recently added record, and unmasks it in place before wrapping it in a stream.
     */
    public DataInputStream readRecord(String recordName)
    {
        DataInputStream stream = null;
        try
        {
            Object obj = null;
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            if (store.getNumRecords() > 0)
            {
                byte[] abyte = store.getRecord(store.getNextRecordID() - 1);
                store.closeRecordStore();
                xorWithKey(abyte);
                stream = new DataInputStream(new ByteArrayInputStream(abyte));
            } else
            {
                store.closeRecordStore();
            }
            return stream;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public void loadGame()
    {
        RecordStore recordstore = null;
        // initNameBox also calls resetEntries, which allocates entryNames and entryScores;
        // loadGameState writes into those arrays, so this call must come first.
        initNameBox();
        // Stays 1 unless a license record exists, its owner name is empty or equals ownerName, and
        // its stored id matches the device property or the device has none; any other outcome
        // resets the saved data below.
        int checkError = 1;
        try
        {
            // license data is bound to the device IMEI where one is available
            DataInputStream uname = readRecord(recordStoreNames[0]);
            // License record layout: UTF owner name, UTF device id, the 10 key bytes, then an int.
            if(uname != null)
            {
                String name = uname.readUTF();
                if(name.length() > 0 && !name.equals(ownerName))
                    throw new IOException();
                String imei = uname.readUTF();
                String mobImei = System.getProperty("com.siemens.IMEI");
                if(mobImei == null)
                    checkError = 0;
                else
                if(imei.equals(mobImei))
                    checkError = 0;
                uname.readFully(licenseKey);
                licenseCheck = uname.readInt();

            }
        }
        catch(Exception _ex) { }
        loadGameState();
        try
        {
            // Settings record layout: an int count, then that many UTF key and value pairs.
            DataInputStream keysCount = readRecord(recordStoreNames[2]);
            if(keysCount != null)
            {
                int s = keysCount.readInt();
                for(int s1 = 0; s1 < s; s1++)
                    settings.put(keysCount.readUTF(), keysCount.readUTF());

            }
        }
        catch(Exception _ex) { }
        // On a mismatch, or on a first run with no license record, scores and the key are cleared
        // and both records are rewritten for this device; settings keep what was loaded.
        if(checkError != 0)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception _ex) { }
            resetEntries();
            for(int i = 0; i < licenseKey.length; i++)
                licenseKey[i] = 0;

            saveLicense();
            saveGameState();
        }
    }

    /**
     * Masks abyte0 in place before storing, so the caller's array is changed. A new store gets one
     * added record, and an existing store has its first enumerated record overwritten.
     */
    public void writeRecord(String s, byte abyte0[])
    {
        RecordStore recordstore = null;
        try
        {
            xorWithKey(abyte0);
            recordstore = RecordStore.openRecordStore(s, true);
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            } else
            {
                int i = recordstore.enumerateRecords(null, null, false).nextRecordId();
                recordstore.setRecord(i, abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
            saveFailed = false;
        }
        catch(Exception _ex)
        {
            saveFailed = true;
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(RecordStoreException _ex2) { }
        }
    }

    public void saveLicense()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Empty strings stand in for a missing owner name or device id so that readUTF
            // succeeds on reload.
            dataoutputstream.writeUTF(ownerName != null ? ownerName : "");
            String s = System.getProperty("com.siemens.IMEI");
            dataoutputstream.writeUTF(s != null ? s : "");
            dataoutputstream.write(licenseKey);
            dataoutputstream.writeInt(licenseCheck);
            writeRecord(recordStoreNames[0], bytearrayoutputstream.toByteArray());
        }
        catch(Exception _ex) { }
    }

    /**
     * Game state layout: int start time in seconds, int entry count, int flags, int level, then
     * count pairs of UTF name and int score, a boolean and a UTF player name. The entry arrays
     * must already hold room for the count; otherwise reading stops at the error and the fields
     * read so far are kept.
     */
    public void loadGameState()
    {
        try
        {
            DataInputStream datainputstream = readRecord(recordStoreNames[1]);
            if(datainputstream != null)
            {
                // Multiplying by the long 1000L keeps the milliseconds out of int range limits;
                // 3000000 s gives 3000000000 ms, which an int could not hold.
                startTime = datainputstream.readInt() * 1000L;
                savedEntryCount = datainputstream.readInt();
                featureFlags = datainputstream.readInt();
                level = datainputstream.readInt();
                for(int i = 0; i < savedEntryCount; i++)
                {
                    entryNames[i] = datainputstream.readUTF();
                    entryScores[i] = datainputstream.readInt();
                }

                registered = datainputstream.readBoolean();
                playerName = datainputstream.readUTF();
            }
        }
        catch(Exception _ex) { }
    }

    public void saveGameState()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Stored in whole seconds so a clock time fits an int; the sub-second part is dropped.
            dataoutputstream.writeInt((int)(startTime / 1000L));
            dataoutputstream.writeInt(savedEntryCount);
            dataoutputstream.writeInt(featureFlags);
            dataoutputstream.writeInt(level);
            for(int i = 0; i < savedEntryCount; i++)
            {
                dataoutputstream.writeUTF(entryNames[i]);
                dataoutputstream.writeInt(entryScores[i]);
            }

            dataoutputstream.writeBoolean(registered);
            dataoutputstream.writeUTF(playerName != null ? playerName : "");
            writeRecord(recordStoreNames[1], bytearrayoutputstream.toByteArray());
        }
        catch(Exception _ex) { }
    }

    /**
     * Writes the count first and then alternating keys and values, the layout loadGame reads. The
     * loop relies on keys() and elements() walking the table in the same order.
     */
    public void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(settings.size());
            if(!settings.isEmpty())
            {
                Enumeration enumeration = settings.keys();
                for(Enumeration enumeration1 = settings.elements(); enumeration.hasMoreElements();)
                {
                    dataoutputstream.writeUTF((String)enumeration.nextElement());
                    dataoutputstream.writeUTF((String)enumeration1.nextElement());
                }

            }
            writeRecord(recordStoreNames[2], bytearrayoutputstream.toByteArray());
        }
        catch(Exception _ex) { }
    }

    /**
     * The key bytes are made from the string once, and the string is then dropped. Each byte is
     * XORed with a key byte and with the low 8 bits of its position, so index 300 mixes in 300 &
     * 0xff = 44. Applying the routine twice restores the data, which is why writeRecord and
     * readRecord share it.
     */
    private final void xorWithKey(byte[] abyte0)
    {
        if(xorKeySource!=null)
        {
            xorKeyBytes = xorKeySource.getBytes();
            xorKeySource=null;
        }
        for(int i = 0; i < abyte0.length; i++)
            abyte0[i] ^= xorKeyBytes[i % xorKeyBytes.length] ^ i;// XOR

    }
   
    // local timestamp check
    public boolean isTrialValid()
    {
        // String 98 holds the allowed number of days; a missing or non-numeric value means there
        // is no time limit.
        String trialDays = getString(98);
        
        if(trialDays == null)
            return true;
        int days;
        try
        {
            days = Integer.parseInt(trialDays);
        }
        catch(NumberFormatException _ex)
        {
            return true;
        }
        long cTime =  System.currentTimeMillis();
        long lastTime = cTime;
        long usedTime = 0L;
        // Record "TS" holds the time of the previous call and an accumulated used time. With no
        // record, lastTime equals now, so the first call passes.
        DataInputStream in = readRecord("TS");
        try
        {
            if(in != null)
            {
                lastTime = in.readLong();
                usedTime = in.readLong();
            }
        }
        catch(Exception _ex)
        {
            lastTime = cTime;
        }
        // A clock set backwards adds nothing to usedTime because of the max with 0.
        usedTime += Math.max(0L, cTime - lastTime);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            DataOutputStream dout = new DataOutputStream(out);
            dout.writeLong(cTime);
            dout.writeLong(usedTime);
        }
        catch(Exception _ex) { }
        // The record is rewritten before the decision, so the next call measures from this one.
        writeRecord("TS", out.toByteArray());
        
        // Fails if the clock is earlier than the stored time or the gap since the last call
        // exceeds the allowed days; with 7 days the limit is 604800000 ms.
        if(lastTime>cTime || cTime - lastTime > ((long)days)*86400000L)
            return false;
        else
            return true;
    }
    

    /**
     * Checks in priority order: license, then trial period, then a failed storage write, and the
     * first that applies picks the message. The message appears on a new Form with an exit command
     * only if a Form is not already current, so an earlier message is not replaced. A true result
     * means play may go on.
     */
    public boolean checkAndShowLicense(Canvas gameCanvas)
    {
        display = Display.getDisplay(this);
        String s = null;
        if(!checkLicense())
        {
            if((s = getLicenseMessage()) == null)
                s = getString(16) + " " + getString(17);
        } else
        if(!isTrialValid())
            s = getString(99);
        else
        if(saveFailed)
            s = getString(26);
        // Type 3 is Command.CANCEL. handleCommand matches this command by identity, so creating it
        // here also replaces the reference it compares against.
        exitCommand = new Command(getString(9), 3, 10);
        if(s != null)
        {
            if(!(display.getCurrent() instanceof Form))
            {
                Form form = new Form(getString(14));
                form.append(s);
                form.setCommandListener(this);
                form.addCommand(exitCommand);
                display.setCurrent(form);
            }
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * The resource file holds a 4-byte length followed by that many bytes, and the returned array
     * holds only the bytes after the prefix. Any Throwable, including running out of memory, gives
     * null, which leaves the cache empty so reads fall back to the stream path.
     */
    public static byte[] readResourceFile(Object obj, String filename)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(obj.getClass().getResourceAsStream(filename));
            int i = datainputstream.readInt();
            System.gc();
            byte[] abyte0 = new byte[i];
            datainputstream.readFully(abyte0);
            datainputstream.close();
            return abyte0;
        }
        catch(Throwable _ex)
        {
            return null;
        }
    }
    
    /**
     * Releases the previous source first so the old cache can be collected before the new file is
     * loaded.
     */
    public static void setResourceOwner(Object owner, String name)
    {
        releaseResources();
        resourceOwner = owner;
        resourceName = name;
        if(useCache)
            cachedResource = readResourceFile(name, name);
    }

    public static void releaseResources()
    {
        cachedResource = null;
        resourceIndex = null;
        if(resourceStore != null)
        {
            try
            {
                resourceStore.closeRecordStore();
            }
            catch(Exception _ex) { }
        }
        System.gc();
    }

    /**
     * Returns a stream positioned at the start of the data for entry index, or null if the entry
     * is absent or an error occurs. The table is one unsigned count byte followed, for each entry,
     * by an id byte, a type byte, an int offset and an int length; offsets count from the end of
     * the table. The cached array starts at the count byte, while the raw file first has the
     * 4-byte length prefix, which is skipped.
     */
    public static InputStream openResourceStream(int index)
    {
        try
        {
            DataInputStream datainputstream;
            if(cachedResource != null)
                datainputstream = new DataInputStream(new ByteArrayInputStream(cachedResource));
            else //recordstore wird benutzt
            if(resourceStore != null)
            {
                // index entries are 3 bytes: id, type, record id
                int i;
                for(i = 0; (resourceIndex[i] & 0xff) != index && i < resourceIndex.length; i += 3);
                if(i >= resourceIndex.length)
                    return null;
                // The store path sets resourceType but not resourceLength; the record bytes are
                // the whole entry.
                resourceType = resourceIndex[i + 1] & 0xff;
                return new DataInputStream(new ByteArrayInputStream(resourceStore.getRecord(resourceIndex[i + 2] & 0xff)));
            } else
            {
                datainputstream = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourceName));
                datainputstream.skip(4L);
            }
            // table entries are 10 bytes: id, type, offset, length
            int entryCount = datainputstream.read() & 0xff;
            int i = 0;
            int id;
            int type;
            int offset;
            int length;
            do
            {
                id = datainputstream.readByte() & 0xff;
                type = datainputstream.readByte() & 0xff;
                offset = datainputstream.readInt();
                length = datainputstream.readInt();
            } while(++i < entryCount && index != id);
            if(index != id)
                return null;
            // After reading i entries the stream is at byte 1 + 10*i, and skipping the remaining
            // entries plus the offset lands on the data. With 3 entries, a match at the first and
            // offset 50, it skips 20 + 50 bytes to byte 81.
            datainputstream.skip((entryCount - i) * 10 + offset);
            resourceLength = length;
            resourceType = type;
            return datainputstream;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }


    
    /**
     * Returns the bytes of entry index, trying the record store, then the cached array, then a
     * stream; it gives null when the entry is absent or an error occurs.
     */
    public static byte[] readResourceEntry(int index)
    {
        try
        {
            DataInputStream stream=null;
            if(resourceStore != null)
            {
                int i;
                for(i = 0; (resourceIndex[i] & 0xff) != index && i < resourceIndex.length; i += 3);
                if(i >= resourceIndex.length)
                    return null;
                resourceType = resourceIndex[i + 1] & 0xff;
                return resourceStore.getRecord(resourceIndex[i + 2] & 0xff);
            } else
            if(cachedResource != null)
            {
                int entryCount = cachedResource[0] & 0xff;
                int entriesRead = 0;
                int pos = 1;
                int type;
                int offset;
                int id;
                int length;
                do //read table entries
                {
                    id = cachedResource[pos] & 0xff;
                    type = cachedResource[pos + 1] & 0xff;
                    offset = (cachedResource[pos + 2] & 0xff) << 24 | (cachedResource[pos + 3] & 0xff) << 16 | (cachedResource[pos + 4] & 0xff) << 8 | cachedResource[pos + 5] & 0xff;
                    length = (cachedResource[pos + 6] & 0xff) << 24 | (cachedResource[pos + 7] & 0xff) << 16 | (cachedResource[pos + 8] & 0xff) << 8 | cachedResource[pos + 9] & 0xff;
                    entriesRead++;
                    pos += 10;
                } while(entriesRead < entryCount && index != id);
                if(index != id)
                    return null;
                resourceType = type;
                byte data[] = new byte[length];
                // pos points past the entry just read, so adding the (entryCount - entriesRead)
                // remaining entries and the offset gives 1 + entryCount*10 + offset. With 3 entries
                // and offset 0 the data starts at byte 31.
                System.arraycopy(cachedResource,pos + ((entryCount - entriesRead) * 10 + offset),data, 0, length);
                return data;
            } else
            {
                stream = (DataInputStream)openResourceStream(index);
            }
            // Relies on openResourceStream having set resourceLength for this entry; a null stream
            // ends in the catch and returns null.
            byte abyte0[] = new byte[resourceLength];
            stream.readFully(abyte0);
            stream.close();
            return abyte0;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }
    

    /**
     * A linear congruential step. Bits 16 to 31 of the seed give a value v in 0..65535, which is
     * scaled as v * i / 65536 into 0..i-1 for a positive i, so v = 32768 and i = 10 give 5. The
     * seed is static, so all callers share one sequence.
     */
    public static int nextRandom(int i)
    {
        randomSeed = randomSeed * 1091289595L + 2542161L & ~0L;
        return (int)((randomSeed >> 16 & 65535L) * i / 65536L);
    }

    public void initNameBox()
    {
        playerName = "";
        // Names are limited to 12 chars, and constraint 0 allows any text; the commands below use
        // type 4 (OK) and type 2 (BACK).
        nameBox = new TextBox(getString(18), playerName, 12, 0);
        if(hasRegisterOption())
        {
            registerCommand = new Command(getString(20), 4, 0);
            nameBox.addCommand(registerCommand);
        }
        startCommand = new Command(getString(21), 4, 0);
        cancelCommand = new Command(getString(22), 2, 0);
        nameBox.addCommand(startCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        resetEntries();
    }

    /**
     * Clears the scores and sets startTime to now; saveGameState later stores this time in
     * seconds.
     */
    public void resetEntries()
    {
        entryNames = new String[maxEntries];
        entryScores = new int[maxEntries];
        savedEntryCount = 0;
        startTime = System.currentTimeMillis();
    }

    public void handleCommand(Command command, Displayable displayable)
    {
        if(command == registerCommand || command == startCommand)
        {
            playerName = trimName(nameBox.getString());
            // Names shorter than 3 chars show an alert and leave nameEntryResult unchanged, so the
            // user stays on the name step.
            if(playerName.length() < 3)
            {
                display.setCurrent(new Alert("Info", getString(23), null, null));
            } else
            if(command == startCommand)
                nameEntryResult = 2;
            else
            nameEntryResult = 1;
        }else
        if(command == cancelCommand)
            nameEntryResult = 3;
        else
        if(command == exitCommand)
        {
            try
            {
                destroyApp(true);
                notifyDestroyed();
            }
            catch(Exception _ex) { }
        } else
        {
            onOtherCommand(command, displayable);
        }
    }

    /**
     * Caps names at 12 chars to match the text box limit; shorter names pass through unchanged.
     */
    public String trimName(String s)
    {
        if(s.length() > 12)
            s = s.substring(0, 12);
        return s;
    }

    /**
     * Tries the packed resources first, then a PNG named after the id in uppercase hex, so index
     * 26 loads "/_1A.png"; it returns null if neither exists.
     */
    public Image loadImage(int index)
    {
        byte[] abyte0 = readResourceEntry(index);
        if(abyte0 != null)
            return Image.createImage(abyte0, 0, abyte0.length);
        try
        {
            return Image.createImage("/_" + Integer.toHexString(index).toUpperCase() + ".png");
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * cfg holds three '1' or '0' chars for sound, music and vibration, and defaults to "111", all
     * on.
     */
    public void loadSettings()
    {
        loadResources();
        loadLookup(255);
        String s = getSetting("cfg");
        if(s == null)
            s = "111";
        setOptions(s.charAt(0) == '1', s.charAt(1) == '1', s.charAt(2) == '1');
    }

    /**
     * Builds the same string loadSettings reads and saves all settings at once; "101" means sound
     * on, music off and vibration on.
     */
    public void saveOptions(boolean noPersist)
    {
        String s = (soundOn ? "1" : "0") + (musicOn ? "1" : "0") + (vibrationOn ? "1" : "0");
        putSetting("cfg", s, true);
    }

    public void setOptions(boolean soundOn, boolean musicOn, boolean vibrationOn)
    {
        this.soundOn = soundOn;
        this.musicOn = musicOn;
        this.vibrationOn = vibrationOn;
    }

    public GameScreen getGameCanvas()
    {
        return gameCanvas;
    }

    /**
     * Called once from startApp with 0 after the options list is built; it is empty.
     */
    public void onKeyAction(int index)
    {
    }

    public void startApp()
    {
        // Setup runs only on the first call; later calls, after a pause, re-enter the saved state.
        if(firstStart)
        {
            firstStart = false;

            
            loadSettings();
            gameCanvas = createCanvas();
            
            // When a message is shown, startApp returns here, before any menu command or form
            // exists.
            if(!checkAndShowLicense(gameCanvas))
                return;
            int optionMask;
            // Key 5009 of the lookup table is a bit mask of the listed options: 1 sound, 2 music,
            // 4 vibration. When the key is absent the mask covers all three, or none if options
            // are disabled.
            if((optionMask = lookupValue(5009)) == -1)
                optionMask = optionsEnabled ? 7 : 0;
            if(optionMask == 0)
                optionsEnabled = false;
            
            continueCommand = new Command(getString(31), Command.SCREEN, 0);
            newGameCommand = new Command(getString(0), Command.SCREEN, 0);
            helpCommand = new Command(getString(2), Command.SCREEN, 1);
            optionsCommand = new Command(getString(19), Command.SCREEN, 2);
            scoresCommand = new Command(getString(1), Command.SCREEN, 5);
            aboutCommand = new Command(getString(10), Command.SCREEN, 6);
            quitCommand = new Command(getString(9), Command.SCREEN, 7);
            mainMenuCommand = new Command(getString(35), Command.OK, 0);
            backCommand = new Command(getString(12), Command.BACK, 0);
            helpForm = new Form(getString(2));
            helpForm.append(getString(200));
            helpForm.setCommandListener(this);
            helpForm.addCommand(backCommand);
            aboutForm = new Form(getString(10));
            aboutForm.append(aboutText);
            String version;
            if((version = getAppProperty("MIDlet-Version")) != null)
                aboutForm.append(version);
            aboutForm.setCommandListener(this);
            aboutForm.addCommand(backCommand);
            optionsList = new List(getString(19), List.MULTIPLE);
            // Each listed option takes the next position and records it, so mask 5 puts sound at 0
            // and vibration at 1 and leaves musicOptionIndex at -1.
            int i = 0;
            if((optionMask & 1) != 0)
            {
                optionsList.append(getString(4), null);
                optionsList.setSelectedIndex(i, soundOn);
                soundOptionIndex = i++;
            }
            if((optionMask & 2) != 0)
            {
                optionsList.append(getString(6), null);
                optionsList.setSelectedIndex(i, musicOn);
                musicOptionIndex = i++;
            }
            if((optionMask & 4) != 0)
            {
                optionsList.append(getString(8), null);
                optionsList.setSelectedIndex(i, vibrationOn);
                vibrationOptionIndex = i++;
            }
            // Sized by extraCommandCount, which is 0 here, so the menu gets no extra entries
            // unless something else fills the array.
            dynamicCommands = new Command[extraCommandCount];
            onKeyAction(0);
            optionsList.setCommandListener(this);
            optionsList.addCommand(backCommand);
            changeState(7);
        } else
        {
            // previousState -1 makes state 2 set the canvas again, since the display may have
            // changed while the app was paused.
            previousState = -1;
            changeState(currentState);
        }
    }

    public void changeState(int state)
    {
        previousState = currentState;
        // The game loop is stopped and pending keys are cleared before any screen change; the
        // cases that need the loop restart it.
        if(gameCanvas != null)
            gameCanvas.stopLoop();
        gameCanvas.keyMask = 0L;
        switch(state)
        {
        default:
            break;

        case 1: // '\001'
            // The canvas is set first and the menu list is then shown over it.
            display.setCurrent(gameCanvas);
            showMenu();
            break;

        case 2: // '\002'
            if(previousState != 2)
                display.setCurrent(gameCanvas);
            // The canvas is set once: setting the shown canvas again makes the host hide it,
            // and hideNotify stops the game loop.
            if(!gameStarted)
            {
                gameCanvas.gotoMenuState();
            }
            gameCanvas.startGame();
            gameStarted = true;
            break;

        case 3: // '\003'
            // One line per saved entry, as "name score", in stored order.
            Form form = new Form(getString(1));
            for(int y = 0; y < savedEntryCount; y++)
                form.append(new StringItem("", entryNames[y] + " " + entryScores[y] + "\n"));
            
            
            form.addCommand(backCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            break;

        case 5: // '\005'
            display.setCurrent(aboutForm);
            break;

        case 4: // '\004'
            display.setCurrent(helpForm);
            break;

        case 6: // '\006'
            display.setCurrent(optionsList);
            break;

        case 7: // '\007'
            // Marks the canvas as on its first start before showing and running it.
            gameCanvas.firstStart = true;
            display.setCurrent(gameCanvas);
            gameCanvas.startGame();
            break;
        }
        // Set after the switch, even for unknown codes, which only stop the loop.
        currentState = state;
    }

    /**
     * Rebuilt on each call so the first entry reads new game before play and continue after. The
     * extra commands follow it, then help, the enabled optional entries and quit.
     */
    public void showMenu()
    {
        menuList = new List("", List.IMPLICIT);
        if(!gameStarted)
            menuList.append(newGameCommand.getLabel(), null);
        else
            menuList.append(continueCommand.getLabel(), null);
        for(int i = 0; i < dynamicCommands.length; i++)
            menuList.append(dynamicCommands[i].getLabel(), null);

        menuList.append(helpCommand.getLabel(), null);
        if(optionsEnabled)
            menuList.append(optionsCommand.getLabel(), null);
        if(scoresEnabled)
            menuList.append(scoresCommand.getLabel(), null);
        if(aboutEnabled)
            menuList.append(aboutCommand.getLabel(), null);
        menuList.append(quitCommand.getLabel(), null);
        menuList.setCommandListener(this);
        display.setCurrent(menuList);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == backCommand)
        {
            // Leaving the options list applies the ticks, and an option not in the list reads as
            // off. The vibration choice goes to onFocus, and turning sound off calls onIdle.
            if(displayable == optionsList)
            {
                setOptions(soundOptionIndex != -1 ? optionsList.isSelected(soundOptionIndex) : false, musicOptionIndex != -1 ? optionsList.isSelected(musicOptionIndex) : false, vibrationOptionIndex != -1 ? optionsList.isSelected(vibrationOptionIndex) : false);
                if(vibrationOptionIndex != -1)
                    gameCanvas.onFocus(optionsList.isSelected(vibrationOptionIndex));
                if(!soundOn)
                    gameCanvas.onIdle();
            }
            changeState(1);
        } else
        if(command == mainMenuCommand)
            changeState(1);
        // Menu entries are matched by their label text, so each label must differ for a choice to
        // trigger a single state.
        if(displayable == menuList)
        {
            String selectedString = menuList.getString(menuList.getSelectedIndex());
            if(selectedString.equals(newGameCommand.getLabel()) || selectedString.equals(continueCommand.getLabel()))
                changeState(2);
            if(selectedString.equals(helpCommand.getLabel()))
                changeState(4);
            if(selectedString.equals(scoresCommand.getLabel()))
                changeState(3);
            if(selectedString.equals(aboutCommand.getLabel()))
                changeState(5);
            if(selectedString.equals(optionsCommand.getLabel()))
                changeState(6);
            if(selectedString.equals(quitCommand.getLabel()))
            {
                destroyApp(false);
                notifyDestroyed();
            }
        } else
        {
            // Every command that does not come from the menu list, back and main menu included,
            // also reaches handleCommand.
            handleCommand(command, displayable);
        }
    }

    /**
     * Stops the game loop and clears the display, then saves the options together with all
     * settings.
     */
    public void destroyApp(boolean unconditional)
    {
        if(gameCanvas != null)
            gameCanvas.stopLoop();
        if(getGameCanvas() != null)
            getGameCanvas().stopLoop();
        display.setCurrent(null);
        saveOptions(unconditional);
    }

    public void pauseApp()
    {
        // hideNotify stops the canvas before the platform is told that the app is paused.
        if(gameCanvas != null)
            gameCanvas.hideNotify();
        notifyPaused();
    }

    /**
     * Hides the scores menu entry and replaces the text shown on the about form. The canvas is
     * also kept in createdCanvas, and startApp stores it in gameCanvas.
     */
    public GameScreen createCanvas()
    {
        scoresEnabled=false;
        
        
        aboutText = "\n(c) 2003\nSample Studio\nwww.studio.example\n\nSample Publisher\nwww.publisher.example\n\nVersion: ";
        return createdCanvas = new GameScreen(this);
    }
}
