/*
 * Checks the storage calls one at a time against a Robolectric activity. Each test reads back what
 * the calls left in the activity's files folder, in the preferences named "zr" or in the log. The
 * read helper turns a stored file back into text so contents compare with string literals. Success
 * is an empty string and failure starts with "ERR:", so tests can assert on returned strings
 * alone.
 */
package ru.dalvotor.repetitora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 2, 3, 9, 10, 11 and 12: what the page keeps on the device. */
public class StorageTest extends BridgeTest {
    /**
     * Decodes the whole file with Bridge.UTF8 so Cyrillic contents compare equal to the literals
     * below.
     */
    private String read(File f) throws Exception {
        return new String(Bridge.Files.read(f), Bridge.UTF8);
    }

    @Test
    public void journalSavesLoadsAndCopiesTheDay() throws Exception {
        // An empty load before any save means no journal exists yet.
        assertEquals("", zr.load());
        assertEquals("", zr.save("{\"уроки\":1}"));
        assertEquals("{\"уроки\":1}", zr.load());
        // Locale.US keeps the date digits ASCII, so the expected copy name matches in any default
        // locale.
        File copy = new File(activity.getFilesDir(), "backups/journal-"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".json");
        assertEquals("{\"уроки\":1}", read(copy));
        // A later save the same day keeps the day's first copy.
        assertEquals("", zr.save("{\"уроки\":2}"));
        assertEquals("{\"уроки\":1}", read(copy));
        // What is no JSON object never overwrites the journal.
        for (String bad : new String[]{null, "", "[1]", "oops"})
            assertTrue(zr.save(bad).startsWith("ERR:"));
        // The four rejected inputs leave the second save in place, so a failing save must not
        // touch the stored journal.
        assertEquals("{\"уроки\":2}", zr.load());
    }

    @Test
    public void journalKeepsThirtyDailyCopies() throws Exception {
        File dir = new File(activity.getFilesDir(), "backups");
        dir.mkdirs();
        // Thirty-one old copies plus the copy made today make 32 files, and only 30 may remain
        // after the save.
        for (int d = 1; d <= 31; d++)
            Bridge.Files.writeAtomic(new File(dir, String.format("journal-2020-01-%02d.json", d)), new byte[]{'{', '}'});
        zr.save("{}");
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(30, left.length);
        // The 1st and 2nd are gone and the 3rd sorts first, so pruning drops the lowest names;
        // zero-padded yyyy-MM-dd makes name order date order, with today's copy sorting last as
        // long as today is after these dates.
        assertEquals("journal-2020-01-03.json", left[0]);
    }

    @Test
    public void logAppendsTimeLevelAndText() throws Exception {
        zr.log("I", "урок начат");
        Log.w(activity, "нет сети");
        String[] lines = read(new File(activity.getFilesDir(), "log.txt")).split("\n");
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d I урок начат"));
        assertTrue(lines[1], lines[1].endsWith(" W нет сети"));
        // Index 1 is used because one entry under tag ZR comes before the warning.
        assertEquals("нет сети", ShadowLog.getLogsForTag("ZR").get(1).msg);
    }

    @Test
    public void stashKeepsJsonPerKey() {
        assertEquals("", zr.stashGet("plan"));
        assertEquals("", zr.stashSet("plan", "{\"a\":1}"));
        assertEquals("{\"a\":1}", zr.stashGet("plan"));
        // An empty value clears the key, so the next read gives "" as for a key never set.
        assertEquals("", zr.stashSet("plan", ""));
        assertEquals("", zr.stashGet("plan"));
        assertTrue(zr.stashSet("../x", "{}").startsWith("ERR:"));
        // Both "../x" and "Plan" are refused, so key checks go beyond path separators and also
        // reject the capital letter.
        assertTrue(zr.stashGet("Plan").startsWith("ERR:"));
    }

    @Test
    public void materialsAreNumberedAndKeptInside() throws Exception {
        assertEquals("Материалы/Алгебра/задачи.txt", zr.saveMaterial("Алгебра", "задачи.txt", b64("1")));
        // A second save under the same name gets " (2)" before the extension rather than
        // overwriting the first.
        assertEquals("Материалы/Алгебра/задачи (2).txt", zr.saveMaterial("Алгебра", "задачи.txt", b64("2")));
        assertEquals(b64("2"), zr.readMaterial("Материалы/Алгебра/задачи (2).txt"));
        // ".." and path separators never leave the materials folder.
        assertEquals("Материалы/Общее/_.._journal.json", zr.saveMaterial("..", "../../journal.json", b64("x")));
        // The save makes journal.json exist, so the next line shows the not-found answer comes
        // from the path check and not from a missing file.
        zr.save("{}");
        assertEquals("ERR:файл не найден", zr.readMaterial("Материалы/../journal.json"));
        assertEquals("ERR:файл не найден", zr.readMaterial("Материалы/Алгебра/нет.txt"));
    }

    @Test
    public void preferencesKeepPlainValues() {
        assertEquals("", zr.prefGet("theme"));
        zr.prefSet("theme", "dark");
        assertEquals("dark", zr.prefGet("theme"));
        // Plain values sit under "p_" plus the key, readable straight from SharedPreferences; an
        // unset key reads as "", not null.
        assertEquals("dark", activity.getSharedPreferences("zr", 0).getString("p_theme", null));
    }

    @Test
    public void secretsAreStoredEncrypted() {
        assertEquals("", zr.secretSet("webdav", "пароль"));
        assertEquals("пароль", zr.secretGet("webdav"));
        SharedPreferences prefs = activity.getSharedPreferences("zr", 0);
        String stored = prefs.getString("s_webdav", "");
        assertFalse(stored.isEmpty());
        // Decoding the Base64 must not give the plain text, so the value is stored transformed,
        // not just encoded.
        assertNotEquals("пароль", new String(Base64.decode(stored, 0), Bridge.UTF8));
        // A stored value that does not decrypt reads as "".
        prefs.edit().putString("s_webdav", stored.substring(0, stored.length() - 4) + "AAAA").commit();
        assertEquals("", zr.secretGet("webdav"));
        // Clearing stores an empty string instead of removing the entry, as the "?" default shows.
        assertEquals("", zr.secretSet("webdav", ""));
        assertEquals("", prefs.getString("s_webdav", "?"));
        assertEquals("", zr.secretGet("webdav"));
    }
}
