import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The high score table, best first, kept in a record store.
// Record 1 (big-endian): int count, then for each entry a UTF name and an int score.

public class Highscores
{
  private static final String STORE = "highscores";

  // empty slots are null
  public HighscoreEntry[] entries = new HighscoreEntry[5];

  public Highscores()
  {
    try {
      // true creates the store on the first run.
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      if (store.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // i only counts. Entries are read in stored order, best first, and add puts each one after
        // equal scores, so the order survives. false keeps loading from rewriting the record.
        for (int i = in.readInt() - 1; i >= 0; i--)
          add(in.readUTF(), in.readInt(), false);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      // Any failure is only printed; the table keeps the entries read before it.
      e.printStackTrace();
    }
  }


  // A score qualifies when it beats the last entry, or the table has room
  public boolean qualifies(int score)
  {
    HighscoreEntry last = entries[entries.length - 1];
    // The score must be strictly greater, so a tie with the last entry does not qualify.
    return last == null || score > last.score;
  }


  // Inserts the entry at its place and stores the table
  public synchronized void add(String name, int score)
  {
    add(name, score, true);
  }


  private void add(String name, int score, boolean store)
  {
    if (!qualifies(score)) return;

    int i = entries.length - 1;
    // Worse entries shift down one slot and the last is dropped. The loop stops after equal
    // scores, so a new tie ranks below older ones. E.g. 900, 500, null: adding 500 lands at index
    // 2.
    for (; i > 0 && (entries[i - 1] == null || entries[i - 1].score < score); i--)
      entries[i] = entries[i - 1];
    entries[i] = new HighscoreEntry(name, score);

    if (store) save();
  }


  private void save()
  {
    try {
      // The table is packed from the front, so the first null ends it.
      int count = 0;
      while (count < entries.length && entries[count] != null) count++;

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(count);
      for (int i = 0; i < count; i++) {
        out.writeUTF(entries[i].name);
        out.writeInt(entries[i].score);
      }
      byte[] data = bytes.toByteArray();

      RecordStore store = RecordStore.openRecordStore(STORE, true);
      // Only record 1 is used; the first save creates it.
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
