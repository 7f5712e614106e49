package com.x0.strai.frep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerDatabaseTest {
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==", 0);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves an item as the manager's saveFinger does: its row, its menu of one function (an image
     * match step and a recorded touch) and the menu flattened into the sequence that plays.
     */
    private static long saveItem(FingerDatabase db, String name, byte[] touch) {
        assertTrue(db.openWritable(500));
        db.beginWrite();
        long id = db.insertFinger(0x100000, 1, 1, 1, 0, name, "com.example.Main", "com.example", "", -1, 0, 0);
        ItemList menu = new ItemList();
        menu.listId = id;
        Route function = new Route();
        function.index = 0;
        function.title = name;
        ControlDb.Control find = new ControlDb.Control();
        find.type = 1;
        find.label = "find";
        SequenceEvent match = new SequenceEvent(8, find);
        match.tag = new ImageStore.Entry(0, 0, 0, 0, 0, 1, 1, null, PNG, -1, null, -1, 1);
        SequenceEvent tap = new SequenceEvent();
        tap.number = 1;
        tap.outline = new RecordTable.Record();
        tap.outline.recTime = 400;
        tap.outline.buf = touch;
        function.addElement(match);
        function.addElement(tap);
        menu.add(function);
        assertTrue(db.replaceMenu(id, menu, new ArrayList<Long>()) > 0);
        HashMap<Long, PlaybackList> targets = new HashMap<Long, PlaybackList>();
        db.loadJumpTargets(targets, menu);
        assertTrue(db.replaceSequence(id, menu.toStepSet(targets)) > 0);
        db.commitWrite();
        db.endWrite();
        db.clearBusy();
        return id;
    }

    /** The item's sequence plays its two steps: the image of the match step and the touch payload. */
    private static void assertPlayable(FingerDatabase db, long id, byte[] touch) {
        PlaybackList steps = db.loadSeqById(id);
        assertNotNull(steps);
        assertEquals(2, steps.size());
        ControlDb.Control find = steps.elementAt(0).section;
        assertEquals(1, find.type);
        ImageStore.Entry image = new ImageStore.Entry();
        assertTrue(db.readImageRow(image, find.imgId));
        assertArrayEquals(PNG, image.buf);
        assertArrayEquals(touch, steps.elementAt(1).outline.buf);
    }

    private static ArrayList<FunctionInfo> items(FingerDatabase db) {
        ArrayList<FunctionInfo> list = new ArrayList<FunctionInfo>();
        Cursor cursor = db.queryAllFingers();
        for (int i = 0; i < cursor.getCount(); i++) {
            FunctionInfo f = new FunctionInfo();
            db.readFingerRow(f, cursor);
            list.add(f);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    @Test
    public void savedItemLoadsBack() throws Exception {
        FingerDatabase db = FingerDatabase.getInstance(context, tmp.newFolder().getPath() + "/");
        long id = saveItem(db, "login", new byte[] {1, 2, 3});

        assertTrue(db.openWritable(500));
        FunctionInfo item = db.loadFinger(id);
        assertEquals("login", item.name);
        assertTrue(item.hasFlag100000());
        ItemList menu = db.loadMenuById(id);
        assertEquals(1, menu.size());
        assertEquals("login", menu.get(0).title);
        assertEquals(2, menu.get(0).size());
        assertPlayable(db, id, new byte[] {1, 2, 3});
        db.clearBusy();
    }

    /** Exports two of three items, then imports the archive into a fresh database. */
    private void exportAndImport(String password) throws Exception {
        FingerDatabase db = FingerDatabase.getInstance(context, tmp.newFolder().getPath() + "/");
        saveItem(db, "one", new byte[] {1});
        saveItem(db, "two", new byte[] {2});
        saveItem(db, "left out", new byte[] {3});
        assertTrue(db.openWritable(500));
        ArrayList<FunctionInfo> selected = items(db);
        selected.remove(2);
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("machine", "test");
        File archive = new File(tmp.getRoot(), "records.frepdb");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(db.exportFingers(archive.getPath(), selected, header, password, nm,
                new NotificationBuilder.Builder(context), 2));

        // only the two items are in the archive, and with a password nothing is readable as such
        String bytes = new String(Files.readAllBytes(archive.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(bytes.contains("left out"));
        assertEquals(password == null, bytes.contains("SQLite format 3"));

        EncryptedCache cache = new EncryptedCache(context);
        assertTrue(cache.open(archive));
        assertEquals(password != null, cache.isEncrypted());
        assertEquals("2", cache.getMetadata().get("fingernum"));
        assertEquals("test", cache.getMetadata().get("machine"));

        FingerDatabase fresh = FingerDatabase.openAt(context, tmp.newFolder().getPath() + "/frep.db");
        if (password != null) {
            assertNull(fresh.importFingers(cache, "wrong", null));
            assertFalse(cache.hasOutput());
            cache.open(archive);
        }
        ArrayList<FunctionInfo> found = fresh.importFingers(cache, password, null);
        assertEquals(2, found.size());
        assertTrue(fresh.openWritable(500));
        assertTrue(fresh.mergeFingersFrom(cache, found, null, null));
        cache.close();
        assertFalse(cache.hasOutput());

        ArrayList<FunctionInfo> imported = items(fresh);
        assertEquals(2, imported.size());
        for (FunctionInfo item : imported) {
            assertEquals(1, fresh.loadMenuById(item.id).size());
            assertPlayable(fresh, item.id, new byte[] {(byte) (item.name.equals("one") ? 1 : 2)});
        }
        fresh.clearBusy();
    }

    @Test
    public void plainArchiveImports() throws Exception {
        exportAndImport(null);
    }

    @Test
    public void encryptedArchiveNeedsItsPassword() throws Exception {
        exportAndImport("secret");
    }
}
