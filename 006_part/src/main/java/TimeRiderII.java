/*
 * Runs the MIDlet life cycle and two small record stores. startApp builds the game canvas once.
 * destroyApp clears GameConfig.running for the loop, stops the music and ends the MIDlet. Scores
 * and language each sit in record 1 of their own store, and read and write swallow any failure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game canvas, and keeps the score table and the language in record
 * stores.
 */
public class TimeRiderII extends MIDlet
{
    /**
     * The table keeps six rows {name, score, mission}, best first; the high-score page lists five.
     */
    private static final int ROWS = 6;
    private GameCanvas canvas;

    protected void startApp()
    {
        // Built only on the first start; later calls after a pause keep the same canvas.
        if(canvas == null)
        {
            try
            {
                canvas = new GameCanvas(this, Display.getDisplay(this), new ImageLoader());
            }
            catch(Exception e)
            {
                showAlert(e.toString());
            }
        }
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // Clearing running lets the loop thread stop before the MIDlet ends.
        GameConfig.running = false;
        if(GameCanvas.music != null)
        {
            GameCanvas.music.stop();
        }
        notifyDestroyed();
    }

    public void showAlert(String text)
    {
        Display.getDisplay(this).setCurrent(new Alert("TimeRiderII", text, null, AlertType.ERROR));
    }

    public boolean hasSavedScores()
    {
        return read("scores") != null;
    }

    public String[][] loadScores()
    {
        String[][] table = new String[ROWS][];
        try
        {
            // With no store, read gives null and the stream fails, as short data also does; either
            // way the catch fills every row with "-", "0", "0".
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("scores")));
            for(int i = 0; i < ROWS; i++)
            {
                table[i] = new String[] {in.readUTF(), in.readUTF(), in.readUTF()};
            }
        }
        catch(Exception e)
        {
            for(int i = 0; i < ROWS; i++)
            {
                table[i] = new String[] {"-", "0", "0"};
            }
        }
        return table;
    }

    /**
     * Puts the row in its place by score, above the rows with the same score, and drops the last.
     */
    public void saveScore(String[] row)
    {
        String[][] table = loadScores();
        int place = 0;
        // With scores 500, 300, 300 and a new 300, place stops at 1, above both 300s.
        while(place < ROWS && Integer.parseInt(table[place][1]) > Integer.parseInt(row[1]))
        {
            place++;
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0, from = 0; i < ROWS; i++)
            {
                // from walks the old rows in order, so the new row pushes the rest down and the
                // sixth old row falls off; with place 6 the old table is written back unchanged.
                String[] next = i == place ? row : table[from++];
                out.writeUTF(next[0]);
                out.writeUTF(next[1]);
                out.writeUTF(next[2]);
            }
            write("scores", bytes.toByteArray());
        }
        catch(Exception e)
        {
            System.out.println("score save err:" + e);
        }
    }

    /**
     * Sets GameConfig.languageIndex to the saved language, or 0 when none was chosen yet.
     */
    public void loadLanguage()
    {
        byte[] data = read("language");
        // The store holds one byte, the language number.
        GameConfig.languageIndex = data == null ? 0 : data[0];
    }

    public void saveLanguage()
    {
        write("language", new byte[] {(byte) GameConfig.languageIndex});
    }

    /**
     * The first record of the store, or null when there is none.
     */
    private byte[] read(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is read.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private void write(String name, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A new store's first record is numbered 1 by RMS, where read looks; later saves
            // overwrite it.
            if(store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println("record store err:" + e);
        }
    }
}
