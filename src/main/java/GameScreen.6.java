import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Saves and loads one game to the single record of the "rc" store. `active` is false while either
 * runs and is set back to true on every return path.
 */
public final class GameScreen extends FullCanvas implements Runnable {
  public int screenWidth = 240;
  private Image bgImage = null;
  private Image frameImage = null;
  private int stateFlags;
  public static int counter = 0;
  private int mapPixelWidth;
  private boolean canTrigger = true;
  private String message = "";
  private Image[] tileImages = null;
  private Image[] animationFrames = null;
  private static int[][][] animationTable = (int[][][]) null;
  private static int[][] tileMap = (int[][]) null;
  private Image[] spriteImages = null;
  private int animTimer = 0;
  private int[][] enemyData = (int[][]) null;
  private int[][] entries = (int[][]) null;
  private int entryCount = 0;
  private byte[] buffer = null;
  private InputStream dataStream = null;
  private InputStream dataStream2 = null;
  private int phase;
  public boolean active = true;
  private Image[] spriteImages2 = null;
  private Monster[][] actors = (Monster[][]) null;
  private int[] unitCounts = new int[3];
  private int[] bonusValues = new int[2];
  private int[][] battleGrid;
  private byte[][] slotData;
  private int gold = 0;
  private byte[][] eventList = (byte[][]) null;
  private int combatCount = 0;
  private int[] damageLog = null;
  private static int[][] battleRules = (int[][]) null;
  public byte difficulty = 0;
  public static boolean soundEnabled = true;
  private static int[] levelCurve = { 0, 3, 4, 5, 6, 7, 8, 8, 8, 10, 10, 11, 12, 13, 14, 14, 15, 16, 17, 18, 18, 18 };
  private Font font;
  public static byte[] byteTable = { 127, 17, 57, 17, 20, 101 };

  /**
   * Returns 0 when saved, 1 when the store has too little room, and -1 on any other failure.
   * Fields written with a byte or short cast only round-trip within that type's range.
   */
  public final int save(int slot) {
    int result = 0;
    Object placeholder = null;
    Object placeholder1 = null;
    active = false;
    int status;
    try {
      RecordStore store;
      // The store is deleted and recreated so it holds only this record. Record IDs of a new store
      // start at 1, which is the ID `load` reads.
      if ((store = RecordStore.openRecordStore("rc", true)).getNumRecords() > 0) {
        store.closeRecordStore();
        RecordStore.deleteRecordStore("rc");
        store = RecordStore.openRecordStore("rc", true);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dataOut;
      (dataOut = new DataOutputStream(out)).writeInt(slot);
      dataOut.writeByte((byte) getStoredVersion());
      dataOut.writeByte(difficulty);
      for (int row = 0; row < 10; row++) {
        for (int col = 0; col < 5; col++) {
          dataOut.writeInt(battleRules[row][col]);
        }
      }
      dataOut.writeBoolean(this.canTrigger);
      dataOut.writeUTF(message);
      dataOut.writeByte((byte) entryCount);
      for (int row = 0; row < entryCount; row++) {
        dataOut.writeShort((short) entries[row][0]);
        dataOut.writeShort((short) entries[row][1]);
        // Only columns 0, 1 and 3 of each entry are kept. Column 3 is read back as a sprite index.
        dataOut.writeByte((byte) entries[row][3]);
      }
      for (int row = 0; row < 5; row++) {
        dataOut.writeInt(damageLog[row]);
      }
      for (int row = 0; row <= 2; row++) {
        int start;
        if (row == 2) {
          // Row 2 is saved from index `animTimer` on, so its first `animTimer` units stay out of
          // the record. `load` restores the rest behind them.
          dataOut.writeByte((byte) (unitCounts[2] - animTimer));
          start = animTimer;
        } else {
          dataOut.writeByte((byte) unitCounts[row]);
          start = 0;
        }
        for (int col = start; col < unitCounts[row]; col++) {
          Monster unit = actors[row][col];
          dataOut.writeByte(unit.typeId);
          dataOut.writeByte(unit.animIndex);
          dataOut.writeUTF(unit.displayName);
          dataOut.writeShort((short) unit.spawnPos[0]);
          dataOut.writeShort((short) unit.spawnPos[1]);
          dataOut.writeInt(unit.scale);
          for (int k = 0; k < 18; k++) {
            dataOut.writeShort((short) unit.states[k]);
          }
          dataOut.writeByte((byte) unit.tick);
          for (int k = 0; k < unit.tick; k++) {
            dataOut.writeByte(unit.flags[k]);
          }
        }
      }
      for (int row = 0; row < 4; row++) {
        for (int col = 0; col < 18; col++) {
          dataOut.writeShort((short) battleGrid[row][col]);
        }
        // A null slot is written as length 0. `load` turns any non-positive length back into null,
        // so empty arrays come back as null.
        if (slotData[row] != null) {
          dataOut.writeByte((byte) slotData[row].length);
          for (int col = 0; col < slotData[row].length; col++) {
            dataOut.writeByte(slotData[row][col]);
          }
        } else {
          dataOut.writeByte(0);
        }
      }
      dataOut.writeByte((byte) bonusValues[0]);
      dataOut.writeByte((byte) bonusValues[1]);
      dataOut.writeInt(combatCount);
      for (int row = 0; row < combatCount; row++) {
        dataOut.writeByte(eventList[row][0]);
        dataOut.writeByte(eventList[row][1]);
      }
      dataOut.writeInt(gold);
      byte[] data;
      // The record must be strictly smaller than the free space, otherwise 1 is returned and
      // nothing is added.
      if ((data = out.toByteArray()).length < store.getSizeAvailable()) {
        store.addRecord(data, 0, data.length);
        status = 0;
      } else {
        status = 1;
      }
      dataOut.close();
      out.close();
      store.closeRecordStore();
    } catch (RecordStoreFullException e) {
      status = 1;
    } catch (Exception e) {
      status = -1;
    }
    System.gc();
    active = true;
    return status;
  }

  /**
   * Returns 1 when no save exists, 0 when loaded and -1 on failure, including a failed resource
   * pack download.
   */
  public final int load() {
    int unused = 0;
    Object placeholder = null;
    Object placeholder1 = null;
    active = false;
    int result;
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("rc", true)).getNumRecords() <= 0) {
        result = 1;
        store.closeRecordStore();
      } else {
        byte[] record = readRecord(store, 1);
        ByteArrayInputStream recordIn = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(recordIn);
        store.closeRecordStore();
        int header = in.readInt();
        int version = in.readByte();
        // a positive header takes the place of the stored version byte
        if (header > 0) {
          version = header;
        }
        // When the save needs a different resource pack, it is unpacked first. The sprite caches
        // past `byteTable[2]` and `byteTable[1]` and the animation table are then cleared so they
        // reload from it.
        if (version >= 1 && version != getStoredVersion()) {
          showTitle("\u5b58\u6a94\u6240\u5728\u7684\u8cc7\u6e90\u5305\u9700\u8981\u91cd\u65b0\u4e0b\u8f09");
          if (unpackResourcePack(version) != 0) {
            showTitle("\u4e0b\u8f09\u4ee5\u524d\u8cc7\u6e90\u5305\u5931\u6557,\u8acb\u518d\u4e0b\u4e00\u6b21.");
            active = true;
            return -1;
          }
          for (int idx = byteTable[2]; idx < spriteImages.length; idx++) {
            spriteImages[idx] = null;
          }
          animationTable = (int[][][]) null;
          for (int idx = byteTable[1]; idx < spriteImages2.length; idx++) {
            spriteImages2[idx] = null;
          }
          this.canTrigger = true;
        }
        difficulty = in.readByte();
        // A header of -1 makes the map reload here and sets `stateFlags` instead of starting
        // stream 101 at the end.
        if (header == -1) {
          loadMap(difficulty);
        }
        for (int idx = 0; idx < 10; idx++) {
          for (int sub = 0; sub < 5; sub++) {
            battleRules[idx][sub] = in.readInt();
          }
        }
        this.canTrigger = in.readBoolean();
        message = in.readUTF();
        entryCount = in.readByte();
        for (int idx = 0; idx < entryCount; idx++) {
          entries[idx][0] = in.readShort();
          entries[idx][1] = in.readShort();
          entries[idx][3] = in.readByte();
          // Each entry's sprite is loaded only if it is not already cached.
          if (spriteImages[entries[idx][3]] == null) {
            spriteImages[entries[idx][3]] = loadImage(131074, entries[idx][3]);
          }
        }
        for (int idx = 0; idx < 5; idx++) {
          damageLog[idx] = in.readInt();
        }
        int[] values = new int[2];
        for (int idx = 0; idx <= 2; idx++) {
          unitCounts[idx] = in.readByte();
          for (int sub = 0; sub < unitCounts[idx]; sub++) {
            byte team = in.readByte();
            byte anim = in.readByte();
            String name = in.readUTF();
            values[0] = in.readShort();
            values[1] = in.readShort();
            Monster target;
            (target = new Monster(this, idx, team, values[0], values[1], 1, 0, name, spriteImages2)).scale = in.readInt();
            for (int k = 0; k < 18; k++) {
              target.states[k] = in.readShort();
            }
            byte count = in.readByte();
            target.tick = count;
            for (int k = 0; k < count; k++) {
              target.flags[k] = in.readByte();
            }
            // Units read from a save with header 17 keep the animation given by the constructor.
            if (header != 17) {
              target.setAnimation(anim);
            }
            if (idx == 2) {
              // Row 2 units are placed after the `animTimer` slots that were not saved. The count
              // is then raised to include those slots.
              actors[idx][animTimer + sub] = target;
            } else {
              actors[idx][sub] = target;
            }
          }
          if (idx == 2) {
            unitCounts[2] += animTimer;
          }
        }
        for (int idx = 0; idx < 4; idx++) {
          for (int sub = 0; sub < 18; sub++) {
            battleGrid[idx][sub] = in.readShort();
          }
          byte length;
          if ((length = in.readByte()) > 0) {
            slotData[idx] = new byte[length];
            for (int sub = 0; sub < slotData[idx].length; sub++) {
              slotData[idx][sub] = in.readByte();
            }
          } else {
            slotData[idx] = null;
          }
        }
        bonusValues[0] = in.readByte();
        bonusValues[1] = in.readByte();
        combatCount = in.readInt();
        for (int idx = 0; idx < combatCount; idx++) {
          eventList[idx][0] = in.readByte();
          eventList[idx][1] = in.readByte();
        }
        gold = in.readInt();
        if (header == -1) {
          stateFlags = 4096;
        } else {
          startStream(101);
        }
        result = 0;
        if (soundEnabled) {
          // `getStoredVersion()` must stay within 0..21, the length of `levelCurve`.
          playMusic(levelCurve[getStoredVersion()]);
        }
      }
    } catch (Exception e) {
      Exception ex = e;
      e.printStackTrace();
      result = -1;
    }
    System.gc();
    active = true;
    return result;
  }

  // --- Battle event list ---
  public final void addEvent(int type, int amount) {
    int idx = 0;
    while (idx < combatCount) {
      if (eventList[idx][0] != type) {
        idx++;
        continue;
      }
      if (eventList[idx][1] + amount <= 99) {
        eventList[idx][1] += amount;
      } else {
        eventList[idx][1] = 99;
      }
      break;
    }
    if (idx == combatCount && combatCount <= 150) {
      eventList[combatCount][0] = (byte) type;
      eventList[combatCount][1] = (byte) amount;
      combatCount++;
    }
  }

  /**
   * `effect[0]` picks the kind of effect. One event of type `value` is consumed whatever the kind.
   */
  public final void applyEffect(int index, int value) {
    Monster target = actors[0][index];
    int[] effect;
    switch ((effect = readIntTable(3, value, 8, 2))[0]) {
    case 1:
      target.states[2] += effect[2];
      target.states[4] += effect[3];
      // Values 2 and 4 are capped by their limits in 3 and 5.
      if (target.states[2] > target.states[3]) {
        target.states[2] = target.states[3];
      }
      if (target.states[4] > target.states[5]) {
        target.states[4] = target.states[5];
      }
      break;
    case 2:
      target.states[6] += effect[2];
      target.states[8] += effect[3];
      break;
    case 14:
    case 15:
    case 16:
    case 17:
      // For kinds 14 to 17, `effect[0]` is itself a `states` slot. A previous non-negative
      // occupant goes back to the event list before `value` takes the slot.
      if (target.states[effect[0]] >= 0) {
        addEvent(target.states[effect[0]], 1);
      }
      target.states[effect[0]] = value;
      break;
    default:
      break;
    }
    reduceEvent(value, 1);
  }

  /**
   * When an entry drops to zero it is removed and later entries shift down one, keeping their
   * order. The shift reads row `combatCount`, so one row past the count must exist.
   */
  public final void reduceEvent(int type, int amount) {
    int idx = 0;
    while (idx < combatCount) {
      if (eventList[idx][0] != type) {
        idx++;
        continue;
      }
      eventList[idx][1] -= amount;
      if (eventList[idx][1] <= 0) {
        eventList[idx][1] = 0;
        for (int j = idx; j < combatCount; j++) {
          eventList[j][0] = eventList[j + 1][0];
          eventList[j][1] = eventList[j + 1][1];
        }
        combatCount--;
        return;
      }
      break;
    }
  }

  // --- Resource loading ---
  public final void startStream(int index) {
    Object placeholder = null;
    try {
      dataStream = openResource(327939, index);
      dataStream2 = null;
      phase = 1;
      return;
    } catch (Exception e) {
      Exception ex = e;
      e.printStackTrace();
      return;
    }
  }

}
