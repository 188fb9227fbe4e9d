package game.platformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's record store. Records hold booleans (one byte each), bytes or ints (four bytes each);
 * ids start at 1 in the order addRecord made them.
 */
public class Storage {

    private static RecordStore store = null;

    /**
     * True when the store held fewer records than asked for, so the defaults must be written.
     */
    public static boolean firstRun = false;

    // Opens the store, creating it when it does not exist yet.
    public Storage(int records) {
        try {
            store = RecordStore.openRecordStore("platformer", true);
            firstRun = store.getNumRecords() < records;
        } catch (RecordStoreException e) {
            System.out.println("error abriendo registro " + e);
        }
    }

    // Adds a zeroed record for count values: mode 0 booleans, 1 bytes, 2 ints.
    public static final void addRecord(byte mode, byte count) {
        byte[] data = new byte[mode == 2 ? count * 4 : count];
        try {
            store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            System.out.println("error creando registro " + e);
        }
    }

    public static final boolean[] readBooleans(int id, int n) {
        byte[] data = readBytes(id, n);
        boolean[] values = new boolean[n];
        for (int i = 0; i < n; i++) {
            values[i] = data[i] != 0;
        }
        return values;
    }

    public static final void writeBooleans(byte id, boolean[] values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) (values[i] ? 1 : 0);
        }
        writeBytes(id, data);
    }

    // Reads the first n bytes of a record; a missing or short record reads as zeros.
    public static final byte[] readBytes(int id, int n) {
        byte[] values = new byte[n];
        try {
            byte[] data = store.getRecord(id);
            System.arraycopy(data, 0, values, 0, Math.min(n, data.length));
        } catch (RecordStoreException e) {
            System.out.println("error leyendo registro " + id + " " + e);
        }
        return values;
    }

    public static final void writeBytes(byte id, byte[] values) {
        try {
            store.setRecord(id, values, 0, values.length);
        } catch (RecordStoreException e) {
            System.out.println("error escribiendo registro " + id + " " + e);
        }
    }

    public static final int[] readInts(int id, int n) {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(readBytes(id, n * 4)));
        int[] values = new int[n];
        try {
            for (int i = 0; i < n; i++) {
                values[i] = input.readInt();
            }
        } catch (IOException e) {
            System.out.println("error leyendo enteros " + e);
        }
        return values;
    }

    public static final void writeInts(byte id, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < values.length; i++) {
                output.writeInt(values[i]);
            }
        } catch (IOException e) {
            System.out.println("error escribiendo enteros " + e);
        }
        writeBytes(id, bytes.toByteArray());
    }
}
