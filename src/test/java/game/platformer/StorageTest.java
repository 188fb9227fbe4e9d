/*
 * Opens the game's record store directly to check the layout written on a first run, then writes
 * and reads values through Storage. Record 1 holds three booleans as bytes, record 2 a one-byte
 * level, record 3 five ints in 20 bytes, and records 4 to 8 three-byte names. The round trip
 * covers int extremes, signed byte limits and a read longer than its record.
 */
package game.platformer;

import static game.platformer.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record layout the first run writes, and values read back as Storage wrote them. */
public class StorageTest {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void firstRunWritesTheEightRecords() {
        inUi(() -> {
            try {
                // The store the game holds open; it stays open (closing it here closes it for the game).
                RecordStore store = RecordStore.openRecordStore("platformer", false);
                assertEquals(8, store.getNumRecords());
                int[] sizes = {3, 1, 20, 3, 3, 3, 3, 3};
                for (int id = 1; id <= 8; id++) {
                    assertEquals("record " + id, sizes[id - 1], store.getRecordSize(id));
                }
                assertArrayEquals("sound on", new byte[]{1, 0, 0}, store.getRecord(1));
                assertArrayEquals("level 1", new byte[]{0}, store.getRecord(2));
                for (int id = 4; id <= 8; id++) {
                    assertArrayEquals(new byte[]{13, 10, 27}, store.getRecord(id));
                }
            } catch (RecordStoreException e) {
                // Wraps the checked exception so that the lambda can fail the test.
                throw new AssertionError(e);
            }
        });
        assertArrayEquals(new int[]{25000, 10000, 5000, 2500, 1500}, Storage.readInts(3, 5));
    }

    /**
     * 70000 is above 65535, so more than the two low bytes of an int must survive the round trip.
     */
    private static final int[] INTS = {Integer.MIN_VALUE, -1, 0, 70000, Integer.MAX_VALUE};

    @Test
    public void valuesReadBackAsWritten() {
        inUi(() -> {
            Storage.writeBooleans((byte) 1, new boolean[]{false, true, true});
            Storage.writeBytes((byte) 2, new byte[]{5});
            Storage.writeInts((byte) 3, INTS);
            // -128 and 127 are the limits of a signed byte.
            Storage.writeBytes((byte) 8, new byte[]{-128, 0, 127});
        });
        assertArrayEquals(new boolean[]{false, true, true}, Storage.readBooleans(1, 3));
        assertArrayEquals(INTS, Storage.readInts(3, 5));
        assertArrayEquals(new byte[]{-128, 0, 127}, Storage.readBytes(8, 3));
        // Record 2 holds one byte; reading three gives the stored 5 followed by zeros.
        assertArrayEquals("zeros past a record's end", new byte[]{5, 0, 0}, Storage.readBytes(2, 3));
    }
}
