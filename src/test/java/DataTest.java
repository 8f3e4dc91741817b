/*
 * Checks GameScreen's data handling against hand-built inputs: bit reading and decompression,
 * stream seeking, saving to and loading from store "rc" with their failure returns, and unpacking
 * a resource pack into store "down". The park in the BeforeClass holds the game loop first, so
 * these calls run on the test thread alone. saveAndLoad also swaps MicroEmulator's record store
 * manager to limit the free room.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

// The data formats, the save store "rc" and the pack store "down".
public class DataTest {
    static GameScreen s;

    @BeforeClass
    public static void start() {
        Game.park();
        s = Game.s;
    }

    @Test
    public void decompressAndReadBits() {
        int[] pos = {0, 0};
        byte[] two = {(byte) 0xb6, 1};
        // Bits are read lowest first: 0xb6 is 10110110, so three bits give 110 = 6, and the next
        // six take 10110 = 22 with bit 0 of the second byte as bit 5.
        assertEquals(6, s.readBits(two, pos, 3));
        assertEquals(22 | 1 << 5, s.readBits(two, pos, 6));
        // After nine bits the position is byte 1, bit 1.
        assertArrayEquals(new int[] {1, 1}, pos);
        // a b c, "copy 3 from 0", literals up to 4100, "copy 2 from 5" (past 4095: from 4100 - 4095 + 5)
        StringBuilder bits = new StringBuilder();
        lit(bits, 'a');
        lit(bits, 'b');
        lit(bits, 'c');
        // A 1 flag starts a copy: a 4-bit count (1 here for 3 bytes, 0 below for 2) and a 12-bit
        // source index, each lowest bit first.
        num(bits.append('1'), 1, 4);
        num(bits, 0, 12);
        // Literal i writes byte i & 0xff at index i, which is why out[10] and out[11] hold 10 and
        // 11.
        for (int i = 6; i < 4100; i++) {
            lit(bits, i);
        }
        num(bits.append('1'), 0, 4);
        num(bits, 5, 12);
        // The output length 4102 comes first as two bytes, lowest first, then the bits packed from
        // bit 0 of each byte; the one extra byte holds the last partial byte.
        byte[] packed = new byte[2 + bits.length() / 8 + 1];
        packed[0] = (byte) 4102;
        packed[1] = (byte) (4102 >> 8);
        for (int i = 0; i < bits.length(); i++) {
            packed[2 + i / 8] |= (bits.charAt(i) - '0') << i % 8;
        }
        byte[] out = s.decompress(packed);
        assertEquals("abcabc", new String(out, 0, 6));
        assertEquals(10, out[4100]);
        assertEquals(11, out[4101]);
    }

    /**
     * A literal is a 0 flag followed by the 8-bit byte.
     */
    static void lit(StringBuilder bits, int b) {
        num(bits.append('0'), b & 0xff, 8);
    }

    static void num(StringBuilder bits, int v, int n) {
        for (int i = 0; i < n; i++) {
            bits.append(v >> i & 1);
        }
    }

    @Test
    public void seekEntryAndSkipSection() throws Exception {
        byte[] block = {3, 1, 2, 0, 'a', 'b', 2, 1, 0, 'c', 3, 1, 0, 'd'};
        InputStream in = new ByteArrayInputStream(block);
        // Entry 2's data starts at 'c'; seeking a missing entry 5 reads the block to its end.
        s.seekEntry(in, 2);
        assertEquals('c', in.read());
        in = new ByteArrayInputStream(block);
        s.seekEntry(in, 5);
        assertEquals(-1, in.read());
        // Two big-endian ints, 8 and 9, are the start offsets of sections 0 and 1: byte 8 is 'x'
        // and byte 9 is 'y'.
        byte[] table = {0, 0, 0, 8, 0, 0, 0, 9, 'x', 'y'};
        in = new ByteArrayInputStream(table);
        s.skipSection(in, 1);
        assertEquals('y', in.read());
        in = new ByteArrayInputStream(table);
        s.skipSection(in, 0);
        assertEquals('x', in.read());
    }

    @Test
    public void saveAndLoad() throws Exception {
        Monster[][] actors = (Monster[][]) Game.get("actors");
        int[] counts = (int[]) Game.get("unitCounts");
        Monster h = Game.unit(381, 13);
        h.displayName = "阿明";
        h.states[6] = 12;
        h.states[14] = 2;
        h.spells[0] = 1;
        h.spellCount = 1;
        actors[0][0] = h;
        counts[0] = 1;
        counts[1] = counts[2] = 0;
        Game.set("mapActorCount", 0);
        Game.set("itemCount", 0);
        s.addItem(4, 7);
        Game.set("gold", 1234);
        Game.set("exitMessage", "closed");
        Game.set("exitsOpen", false);
        s.currentMap = 0;
        // save returns 0 on success; the record starts with its argument as an int and ends with
        // gold as four bytes.
        assertEquals(0, s.save(-1));
        RecordStore rc = RecordStore.openRecordStore("rc", false);
        assertEquals(1, rc.getNumRecords());
        byte[] rec = rc.getRecord(1);
        rc.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        assertEquals(-1, in.readInt());
        assertEquals(1234, new DataInputStream(new ByteArrayInputStream(rec, rec.length - 4, 4)).readInt());

        Game.set("gold", 0);
        Game.set("itemCount", 0);
        Game.set("exitsOpen", true);
        counts[0] = 0;
        actors[0][0] = null;
        // load returns 0, restores the party, bag, gold and exit state written above, and leaves
        // stateFlags at 0x1000.
        assertEquals(0, s.load());
        Monster back = actors[0][0];
        assertEquals(1, counts[0]);
        assertEquals("阿明", back.displayName);
        assertArrayEquals(h.tile, back.tile);
        assertArrayEquals(h.states, back.states);
        assertEquals(1, back.spellCount);
        assertEquals(1, back.spells[0]);
        assertEquals(1234, Game.i("gold"));
        assertEquals(1, Game.i("itemCount"));
        assertArrayEquals(new byte[] {4, 7}, ((byte[][]) Game.get("itemList"))[0]);
        assertEquals("closed", Game.get("exitMessage"));
        assertEquals(false, Game.get("exitsOpen"));
        assertEquals(0x1000, Game.i("stateFlags"));

        RecordStore.deleteRecordStore("rc");
        // A missing store gives 1 and a three-byte record gives -1; a party count of 1 with an
        // empty slot makes save fail with -1.
        assertEquals(1, s.load());
        rc = RecordStore.openRecordStore("rc", true);
        rc.addRecord(new byte[] {1, 2, 3}, 0, 3);
        rc.closeRecordStore();
        assertEquals(-1, s.load());
        counts[0] = 1;
        actors[0][0] = null;
        assertEquals(-1, s.save(-1));
        counts[0] = 0;

        // a save that finds too little room returns 1 and keeps the one before
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager memory = phone.getRecordStoreManager();
        int[] room = {1 << 20};
        // Only getSizeAvailable is replaced, so the records stay in memory and the earlier save
        // survives the one refused with 10 bytes of room.
        phone.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return room[0];
            }
        });
        // The finally puts the first manager back, so later tests see the usual store.
        try {
            assertEquals(0, s.save(-1));
            room[0] = 10;
            assertEquals(1, s.save(-1));
            assertEquals(0, s.load());
        } finally {
            phone.setRecordStoreManager(memory);
        }
    }

    @Test
    public void unpackResourcePack() throws Exception {
        // Pack 7 gives -1 and pack 9 gives 1, and both leave the stored pack at 0; pack 1 gives 0
        // and is then recorded as stored.
        assertEquals(-1, s.unpackResourcePack(7));
        assertEquals(1, s.unpackResourcePack(9));
        assertEquals(0, s.getStoredPack());
        assertEquals(0, s.unpackResourcePack(1));
        assertEquals(1, s.getStoredPack());
        byte[] file = s.readResource("/1.src4");
        RecordStore down = RecordStore.openRecordStore("down", false);
        assertEquals(6, down.getNumRecords());
        // The file's int at byte 4·i is the offset of record i, which begins with its length; each
        // record must match record i of "down", and a sixth record holds {1}.
        for (int i = 1; i <= 5; i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
            in.skip(4 * i);
            int at = in.readInt();
            in = new DataInputStream(new ByteArrayInputStream(file, at, file.length - at));
            byte[] rec = new byte[in.readInt()];
            in.readFully(rec);
            assertArrayEquals(rec, down.getRecord(i));
        }
        assertArrayEquals(new byte[] {1}, down.getRecord(6));
        down.closeRecordStore();
    }
}
