/*
 * Checks Resources' settings and account records against the phone's record stores. Each test
 * first takes the store's existing record out with take and puts it back in a finally block with
 * put, so the booted game keeps its own settings and account whatever the assertions do.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The records the phone keeps (RMS): the settings, all on until saved, and the one saved account behind "Начать игру".
 */
public class RecordsTest {

    /**
     * Reads record 1, then deletes the store. A missing store or any other failure gives null.
     */
    static byte[] take(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(store);
            return b;
        } catch (Exception none) {
            return null;
        }
    }

    /**
     * Leaves the store holding only this record, or removes the store when b is null.
     */
    static void put(String store, byte[] b) throws Exception {
        take(store);
        if (b != null) {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        }
    }

    @Test
    public void settings() throws Exception {
        Phone.boot();
        byte[] saved = take("settings");
        try {
            // The store was just deleted, so these are the values read with no record present.
            assertArrayEquals(new byte[] {1, 1, 1, 0}, Resources.readSettings());
            Resources.saveSettings(new byte[] {0, 1, 0, 0});
            Resources.saveSettings(new byte[] {1, 0, 0, 0});
            assertArrayEquals(new byte[] {1, 0, 0, 0}, Resources.readSettings());
            // Two saves still leave one record, so a save replaces the settings record.
            assertEquals("one record", 1, RecordStore.openRecordStore("settings", false).getNumRecords());
        } finally {
            put("settings", saved);
        }
    }

    @Test
    public void account() throws Exception {
        Phone.boot();
        byte[] saved = take("account");
        // Both are put back afterwards, so the running game keeps its own credentials.
        String login = Resources.login, password = Resources.password;
        try {
            assertEquals("no account: the intro", 42, Resources.createNewGame().kind);
            Resources.saveAccount("OLD", "X", 1, false);
            // The second save replaces the first: the panel shows NAME, the password as tag, level
            // 3 as count and the flag as flipped.
            Resources.saveAccount("NAME", "PW", 3, true);
            InfoPanel p = Resources.createNewGame();
            assertEquals(43, p.kind);
            assertEquals("NAME", p.name);
            assertEquals("PW", p.tag);
            assertEquals(3, p.count);
            assertTrue(p.flipped);
            Resources.saveAccount("NEW", "PW", 0, false);
            // Kind 42 is the intro, 43 a saved account with a level, and 44 an account at level 0.
            assertEquals("no level yet", 44, Resources.createNewGame().kind);
            Resources.forgetAccount("NEW", "PW");
            assertEquals("forgotten", 42, Resources.createNewGame().kind);
            // Forgetting drops the stored account, but getCredential still joins the last login
            // and password with a colon.
            assertEquals("NEW:PW", Resources.getCredential());
        } finally {
            put("account", saved);
            Resources.login = login;
            Resources.password = password;
        }
    }
}
