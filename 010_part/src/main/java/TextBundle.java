import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

// The texts of one language. Each key names a list of strings; the first is a title or label.
// File layout (big-endian): int count, then for each entry a UTF key, a short n and n UTF strings.

public class TextBundle
{
  private Hashtable texts = new Hashtable();

  // Returns false when the file is absent
  public boolean load(MIDlet midlet, String path) throws IOException
  {
    InputStream in = midlet.getClass().getResourceAsStream(path);
    if (in == null) return false;

    DataInputStream data = new DataInputStream(in);
    try {
      // A count of zero or less loads nothing.
      for (int n = data.readInt(); n > 0; n--) {
        String key = data.readUTF();
        // A negative short throws NegativeArraySizeException.
        String[] strings = new String[data.readShort()];
        for (int i = 0; i < strings.length; i++)
          strings[i] = data.readUTF();
        // A repeated key keeps the last list read.
        texts.put(key, strings);
      }
    } finally {
      // Closed even when a read fails. The IOException still reaches the caller, and entries read
      // before it stay.
      data.close();
    }
    return true;
  }


  // The strings of a key; a key that is not there gives its own name, never null
  public String[] get(String key)
  {
    String[] strings = (String[]) texts.get(key);
    // A found list is the stored array itself, not a copy.
    return (strings != null) ? strings : new String[] {key};
  }


  public String[] getText(String key)
  {
    return get(key);
  }


  // The strings of a key with every find[i] replaced by repl[i]
  public String[] get(String key, String[] find, String[] repl)
  {
    String[] strings = get(key);
    String[] result = new String[strings.length];

    for (int i = 0; i < strings.length; i++) {
      String s = strings[i];
      for (int j = 0; j < find.length; j++) {
        // The search resumes after the inserted text, so a replacement holding find[j] is not
        // replaced again. E.g. find "a", repl "aa" on "a" gives "aa". repl needs an entry for each
        // find.
        for (int at = s.indexOf(find[j]); at >= 0; at = s.indexOf(find[j], at + repl[j].length()))
          s = s.substring(0, at) + repl[j] + s.substring(at + find[j].length());
      }
      result[i] = s;
    }
    return result;
  }
}
