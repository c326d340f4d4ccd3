import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import testkit.Midp;

/** The 30-day trial: a last start more than 30 days back stops the game at an Exit-only form. */
public class GameMidletTrialTest {

    @Test
    public void lastStartOver30DaysBackEndsTheTrial() throws Exception {
        // The TS record as isTrialValid writes it (last start, used time), XORed as xorWithKey does.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream ts = new DataOutputStream(b);
        ts.writeLong(System.currentTimeMillis() - 31 * 86400000L);
        ts.writeLong(0);
        byte[] rec = b.toByteArray();
        for (int i = 0; i < rec.length; i++) {
            rec[i] ^= "Afgh6Sg".charAt(i % 7) ^ i;
        }
        // MicroEmulator's file of a store with that one record: name, version, time, next id, id, length, data.
        File dir = new File(System.getProperty("user.home"), ".microemulator/suite-null");
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "TS.rs")))) {
            out.writeUTF("TS");
            out.writeInt(0);
            out.writeLong(0);
            out.writeInt(2);
            out.writeInt(1);
            out.writeInt(rec.length);
            out.write(rec);
        }
        set(Midp.class, "started", true); // the stores are cleared above; the first start would drop TS too

        MIDlet m = start("GameMidlet");
        await("trial form", 3000, () -> current() instanceof Form);
        Form f = (Form) current();
        assertEquals("Error", f.getTitle());
        assertEquals(1, f.size());
        assertEquals("The trial period has ended.", ((StringItem) f.get(0)).getText());
        assertEquals("Exit only", 1, commands().size());
        command("Quit");
        await("ended", 2000, () -> destroyed(m));
    }
}
