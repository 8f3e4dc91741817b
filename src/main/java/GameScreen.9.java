import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameScreen extends FullCanvas
  implements Runnable
{
  public int screenWidth = 240;
  public int screenHeight = 320;
  private Image bgImage = null;
  private Image frameImage = null;
  public static int counter;
  private int gridSize;
  private Image[] animationFrames = null;
  private int[][] entries = null;
  private byte[] buffer = null;
  private int cameraX;
  private int cameraY;
  private InputStream dataStream2 = null;
  private int phase;
  private Monster[][] actors = null;
  private int[] unitCounts = new int[3];
  private byte[][] slotData;
  public byte difficulty = 0;
  public static boolean soundEnabled = true;
  public GameMIDlet midlet = null;
  public Thread gameThread = null;
  public static long lastTick = 0L;
  public Image titleBgImage;
  public Image[] menuImages;
  /**
   * Frames 0 to 2 play once, then 3 to 8 repeat.
   */
  public int[] frameMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3 };
  private int dialogMode;
  private int dialogTick;
  private String dialogText;
  private int boxX;
  private int boxY;
  private int boxWidth;
  private int boxHeight;
  private String[] menuItems;
  private int menuItemCount;
  private int selectedIndex;
  private Font font;
  private int fontHeight;
  private boolean menuOpen;
  private String[] choiceItems;
  private Monster currentEntity;
  private int choiceResult;
  private Player musicPlayer;
  private int currentMusic;
  // first record-store entry index for each resource group
  public static byte[] byteTable = { 127, 17, 57, 17, 20, 101 };
  private final String[] pakPaths;
  private static byte[] dataBlock = null;
  private boolean inputLocked;
  public StringBuffer errorLog;

  static
  {
    counter = 0;
  }

  // Opens the entry either from the unpacked record store or from a bundled pack file
  public final InputStream openDataStream(int resourceId, int index)
  {
    InputStream stream = null;
    // Bits 16-23 of resourceId pick a group, bits 8-15 a pack file and bits 0-7 an entry in it.
    // Indexes at or past the group's value in byteTable are read from record number "group" of the
    // "down" store, which installPack fills.
    if (index >= byteTable[resourceId >> 16 & 0xff])
    {
      stream = openRecordStream(resourceId >> 16 & 0xff);
      // Except for 327939, the index is rebased so the first entry held in the record counts as 0.
      if (resourceId != 327939)
      {
        index -= byteTable[resourceId >> 16];
      }
      if (resourceId == 262402 || resourceId == 327939)
      {
        // These two ids are stored compressed and are unpacked whole into memory before the entry
        // is sought.
        int packedLength = readInt(stream, 2) + 2;
        byte[] packed = new byte[packedLength];
        try
        {
          stream.read(packed, 0, packedLength);
          stream.close();
        }
        catch (Exception e)
        {
        }
        byte[] unpacked = decompress(packed);
        System.gc();
        stream = new ByteArrayInputStream(unpacked);
        System.gc();
      }
    }
    else
    {
      try
      {
        stream = getClass().getResourceAsStream(pakPaths[resourceId >> 8 & 0xff]);
      }
      catch (Exception e)
      {
      }
      seekEntry(stream, resourceId & 0xff);
      readLength(stream);
    }
    switch (resourceId)
    {
      case 327939:
        seekPackedEntry(stream, index);
        break;
      default:
        seekEntry(stream, index + 1);
        break;
    }
    return stream;
  }

  public final byte[] readRecord(RecordStore store, int recordId)
  {
    int offset = 0;
    byte[] data;
    try
    {
      int recordSize = store.getRecordSize(recordId);
      data = new byte[recordSize];
      int read;
      // getRecord copies the whole record at offset and returns its size, so one pass normally
      // fills data. Any failure returns null.
      while ((read = store.getRecord(recordId, data, offset)) != -1 && (offset += read) < recordSize)
      {
      }
    }
    catch (Exception e)
    {
      data = null;
    }
    return data;
  }

  public final Image loadImage(int resourceId, int index)
  {
    Image image = null;
    InputStream stream = openDataStream(resourceId, index);
    int length = readLength(stream);
    System.out.println("imageIndex = " + index);
    System.out.println("length = " + length);
    byte[] data = new byte[length];
    try
    {
      readFully(stream, data, 0, length);
      image = Image.createImage(data, 0, length);
      stream.close();
    }
    catch (Exception e)
    {
      System.out.println("EXception getimage!!!!==" + e);
    }
    return image;
  }

  public final InputStream openRecordStream(int recordId)
  {
    ByteArrayInputStream stream = null;
    try
    {
      RecordStore store = RecordStore.openRecordStore("down", true);
      int recordSize = store.getRecordSize(recordId);
      stream = new ByteArrayInputStream(readRecord(store, recordId), 0, recordSize);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    // Returns null when the store or record cannot be read.
    return stream;
  }

  public final InputStream openBlock(byte[] data, int entry)
  {
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    seekEntry(stream, entry);
    return stream;
  }

  public final byte[] readResourceEntry(int resourceId)
  {
    byte[] data = null;
    try
    {
      InputStream stream = getClass().getResourceAsStream(pakPaths[resourceId >> 8 & 0xff]);
      seekEntry(stream, resourceId & 0xff);
      int length = readLength(stream);
      data = new byte[length];
      readFully(stream, data, 0, length);
      stream.close();
    }
    catch (Exception e)
    {
    }
    return data;
  }

  // Id of the pack currently unpacked into the record store, 0 if none, -1 on error
  public final int getInstalledPack()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("down", true);
      byte packId;
      // Fewer than 6 records means no install finished. The id is read back as a signed byte.
      if (store.getNumRecords() < 6)
      {
        packId = 0;
      }
      else
      {
        packId = readRecord(store, 6)[0];
      }
      store.closeRecordStore();
      return packId;
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  public final byte[] readResource(String path)
  {
    byte[] data = null;
    try
    {
      InputStream in = getClass().getResourceAsStream(path);
      if (in != null)
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        // Reads byte by byte because the resource length is not known up front. Returns null when
        // the resource is absent.
        while ((value = in.read()) != -1)
        {
          out.write(value);
        }
        data = out.toByteArray();
        out.close();
      }
    }
    catch (Exception e)
    {
      data = null;
    }
    return data;
  }

  private byte[] subArray(byte[] data, int offset, int length)
  {
    byte[] result = new byte[length];
    for (int i = 0; i < length; i++)
    {
      result[i] = data[offset + i];
    }
    return result;
  }

  // Unpacks a bundled resource pack into the "down" record store
  public final int installPack(int packId)
  {
    RecordStore store = null;
    // Returns 0 when the pack is installed or already was, -1 when the pack file is missing, 1
    // when it is under 5120 bytes and 2 when the store is full.
    if (getInstalledPack() == packId)
    {
      return 0;
    }
    byte[] data = readResource("/" + packId + ".src4");
    if (data == null)
    {
      return -1;
    }
    if (data.length < 5120)
    {
      return 1;
    }
    showProgress("\u6b63\u5728\u89e3\u958b\u8cc7\u6e90\u5305....");
    int result = 0;
    boolean storeOpen = false;
    try
    {
      store = RecordStore.openRecordStore("down", true);
      store.closeRecordStore();
      // Deleting and recreating the store restarts record ids at 1, so the pack's records become
      // ids 1 to 5 and the pack id becomes record 6.
      RecordStore.deleteRecordStore("down");
      store = RecordStore.openRecordStore("down", true);
      storeOpen = true;
      // the header holds the offset of each record; each record starts with its length
      for (int i = 0; i < 5; i++)
      {
        showProgress("\u6b63\u5728\u89e3\u958b\u8cc7\u6e90\u5305" + i + "/" + 6 + "....");
        int offset = bytesToInt(subArray(data, (i + 1) * 4, 4));
        int length = bytesToInt(subArray(data, offset, 4));
        offset += 4;
        store.addRecord(data, offset, length);
        result++;
      }
      showProgress("\u6b63\u5728\u89e3\u958b\u8cc7\u6e90\u53056/6....");
      // This runs only after all five records are copied, because it overwrites header byte 0. The
      // id goes in last as record 6, so an interrupted install leaves fewer than 6 records and
      // getInstalledPack reports no pack.
      data[0] = (byte)packId;
      store.addRecord(data, 0, 1);
      store.closeRecordStore();
      storeOpen = false;
      result = 0;
    }
    catch (RecordStoreFullException e)
    {
      result = 2;
    }
    catch (Exception e)
    {
      // Other failures return minus ten times the number of records already added.
      result = -result * 10;
    }
    if (storeOpen)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
    System.gc();
    return result;
  }

  public final void showProgress(String text)
  {
    dialogMode = 16;
    dialogText = text;
    boxX = screenWidth / 20;
    boxY = screenHeight / 2 - fontHeight / 2;
    boxWidth = screenWidth * 9 / 10;
    boxHeight = fontHeight + 12;
    currentEntity = null;
    repaint();
    serviceRepaints();
    // serviceRepaints paints the box before dialogMode is reset, so the box is drawn once and the
    // call does not wait for input.
    dialogMode = 0;
    dialogTick = 0;
    dialogText = null;
  }

  public final void showMessage(String text)
  {
    dialogMode = 15;
    dialogText = text;
    boxX = screenWidth / 10;
    boxY = screenHeight / 2 - fontHeight / 2;
    boxWidth = screenWidth * 4 / 5;
    boxHeight = fontHeight + 12;
    currentEntity = null;
    repaint();
    serviceRepaints();
    dialogMode = 0;
    dialogTick = 0;
    dialogText = null;
  }

  public final void showNotice(String text)
  {
    dialogMode = 25;
    dialogText = text;
    boxX = screenWidth / 10;
    boxY = screenHeight / 2 - fontHeight / 2;
    boxWidth = screenWidth * 4 / 5;
    boxHeight = fontHeight + 12;
    currentEntity = null;
    // Unlike showProgress and showMessage, dialogMode stays 25, so the notice stays up until other
    // code changes it.
    repaint();
    serviceRepaints();
  }

  public final int showChoice(String[] items)
  {
    choiceItems = items;
    selectedIndex = 0;
    dialogMode = 22;
    // Blocks the calling thread, repainting every 30 ms, until dialogMode is changed elsewhere.
    while (dialogMode == 22)
    {
      repaint();
      serviceRepaints();
      pause(30);
    }
    choiceItems = null;
    dialogTick = 0;
    return selectedIndex;
  }

  // Pixel position to isometric tile position
  public final int[] screenToTile(int[] point)
  {
    int[] tile = new int[2];
    // This is the inverse of tileToScreen, with tiles 24 px wide and 12 px tall. With gridSize 10,
    // tile (3,5) maps to (144,-12) and back. Integer division truncates toward zero, so a negative
    // numerator rounds up rather than down.
    tile[0] = ((point[1] << 1) - point[0] + gridSize * 24) / 24;
    tile[1] = ((point[1] << 1) + point[0]) / 24;
    return tile;
  }

  public final void screenToTileInto(int x, int y, int[] tile)
  {
    tile[0] = ((y << 1) - x + gridSize * 24) / 24;
    tile[1] = ((y << 1) + x) / 24;
  }

  // Isometric tile position to pixel position
  public final int[] tileToScreen(int[] tile)
  {
    int[] point = new int[2];
    point[0] = 12 * (gridSize + tile[1] - tile[0]);
    point[1] = 6 * (tile[0] + tile[1] - gridSize);
    return point;
  }

  // Fills the area solid, or with a dot grid whose spacing shrinks as density grows
  public final void fillDithered(Graphics g, int x, int y, int width, int height, int color, int density)
  {
    // Density 0 gives a dot every 8 px, 10 gives one every 3 px, and 14 or more gives a solid
    // fill. The clip is left set to the area, so callers must restore it.
    int step = (16 - density) / 2;
    g.setColor(color);
    g.setClip(x, y, width, height);
    if (step <= 1)
    {
      g.fillRect(x, y, width, height);
      return;
    }
    for (int px = x; px < x + width; px += step)
    {
      for (int py = y; py < y + height; py += step)
      {
        g.drawLine(px, py, px, py);
      }
    }
  }

  public final int[] readIntTable(int entry, int row, int rowBytes, int valueBytes)
  {
    int[] values = null;
    InputStream stream = openBlock(dataBlock, entry);
    readLength(stream);
    try
    {
      values = new int[rowBytes / valueBytes];
      // Rows are rowBytes long, so row 2 of 6-byte rows starts at byte 12 after the entry length.
      stream.skip(row * rowBytes);
      for (int i = 0; i < rowBytes / valueBytes; i++)
      {
        values[i] = readInt(stream, valueBytes);
      }
      stream.close();
    }
    catch (Exception e)
    {
    }
    return values;
  }

  public final String readStringEntry(int entry, int index)
  {
    String text = null;
    InputStream stream = openBlock(dataBlock, entry);
    readLength(stream);
    try
    {
      // Strings are stored back to back, so reaching index n means reading and discarding the n
      // strings before it.
      for (int i = 0; i < index; i++)
      {
        readString(stream);
      }
      text = readString(stream);
      stream.close();
    }
    catch (Exception e)
    {
    }
    return text;
  }

  // Reads count bits, lowest first; position holds {byte index, bit index}
  public final int readBits(byte[] data, int[] position, int count)
  {
    int value = 0;
    for (int i = 0; i < count; i++)
    {
      // Bits are taken lowest first within each byte, so reading 3 bits of byte 6 from {0,0} gives
      // 6 and leaves position at {0,3}. The caller's position array is advanced in place.
      value |= (byte)(data[position[0]] >> position[1] & 1) << i;
      position[1]++;
      if (position[1] >= 8)
      {
        position[0]++;
        position[1] = 0;
      }
    }
    return value;
  }

  // Each token is a flag bit followed by a literal byte, or by a 4-bit length and a 12-bit offset
  public final byte[] decompress(byte[] packed)
  {
    int[] position = new int[2];
    int outPos = 0;
    // The unpacked length is little-endian in the first two bytes. The high byte is not masked, so
    // lengths must stay below 32768.
    int length = packed[0] & 0xff | packed[1] << 8;
    // Each match writes 2 to 17 bytes and may run past length, and the 32 spare bytes absorb that
    // overrun. The returned array is longer than the data and ends in zeros.
    byte[] out = new byte[length + 32];
    position[0] += 2;
    while (outPos < length)
    {
      if (readBits(packed, position, 1) == 0)
      {
        out[outPos] = (byte)readBits(packed, position, 8);
        outPos++;
        continue;
      }
      int copyLength = readBits(packed, position, 4) + 2;
      int offset = readBits(packed, position, 12);
      // While fewer than 4096 bytes are out, offset is an absolute position. After that it counts
      // from outPos - 4095, so outPos 5000 and offset 100 copy from 1005.
      if (outPos <= 4095)
      {
        // System.arraycopy copies as if through a temporary buffer. A match that overlaps the
        // bytes it writes therefore reads them as they were before the copy, not as a repeated
        // run, so packed data must not rely on overlap.
        System.arraycopy(out, offset, out, outPos, copyLength);
      }
      else
      {
        System.arraycopy(out, outPos - 4095 + offset, out, outPos, copyLength);
      }
      outPos += copyLength;
    }
    return out;
  }

  public final int showDialog(String text, int x, int y, int width, int height, Monster entity)
  {
    dialogText = text;
    boxX = x;
    boxY = y;
    boxWidth = width;
    boxHeight = height;
    currentEntity = entity;
    dialogMode = 2;
    // Blocks until dialogMode leaves 2 and then returns choiceResult as set elsewhere.
    while (dialogMode == 2)
    {
      repaint();
      serviceRepaints();
      pause(30);
    }
    dialogText = null;
    dialogTick = 0;
    return choiceResult;
  }

  public final int showMessageBox(String text, int x, int y, int width, int height, Monster entity)
  {
    dialogText = text;
    boxX = x;
    boxY = y;
    boxWidth = width;
    boxHeight = height;
    currentEntity = entity;
    dialogMode = 16;
    while (dialogMode == 16)
    {
      repaint();
      serviceRepaints();
      pause(30);
    }
    dialogText = null;
    dialogTick = 0;
    return choiceResult;
  }

  public final int showLargeMessage(String text)
  {
    showMessageBox(text, screenWidth / 16, screenHeight / 2 - screenHeight / 12, screenWidth * 7 / 8, (font.getHeight() + 8) * 3, null);
    return 0;
  }

  public final int showSmallMessage(String text)
  {
    showMessageBox(text, screenWidth / 2 - 53, screenHeight / 2 - screenHeight / 12, 106, font.getHeight() + 12, null);
    return 0;
  }

  public final int showMenu(String[] items, int x, int y, int width, int height)
  {
    menuItems = items;
    menuItemCount = menuItems.length;
    selectedIndex = 0;
    boxX = x;
    boxY = y;
    boxWidth = width;
    boxHeight = height;
    repaint();
    serviceRepaints();
    dialogMode = 1;
    while (dialogMode == 1)
    {
      repaint();
      serviceRepaints();
      pause(30);
    }
    menuItems = null;
    dialogText = null;
    menuOpen = false;
    dialogTick = 0;
    return selectedIndex;
  }

  public final void playMusic(int track)
  {
    // Set while the player is swapped and cleared even when loading fails.
    inputLocked = true;
    try
    {
      boolean noPlayer = musicPlayer == null;
      // 261 selects group 0, pack 1, entry 5.
      InputStream stream = openDataStream(261, track);
      readLength(stream);
      if (!noPlayer)
      {
        stopMusic();
      }
      musicPlayer = Manager.createPlayer(stream, "audio/midi");
      musicPlayer.realize();
      // Track 2 plays once; every other track loops until stopped.
      if (track == 2)
      {
        musicPlayer.setLoopCount(1);
      }
      else
      {
        musicPlayer.setLoopCount(-1);
      }
      VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
      control.setLevel(100);
      musicPlayer.start();
      stream.close();
    }
    catch (Exception e)
    {
      System.out.println("Sound :" + e.toString());
    }
    currentMusic = track;
    inputLocked = false;
  }

  public final void stopMusic()
  {
    if (musicPlayer != null)
    {
      try
      {
        musicPlayer.stop();
        musicPlayer.close();
        // Cleared so the next playMusic does not stop a closed player.
        musicPlayer = null;
        System.gc();
      }
      catch (Exception e)
      {
      }
      System.gc();
    }
  }

  public final void loadSettings()
  {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("s", true);
      if (recordStore.getNumRecords() > 0)
      {
        byte[] b = recordStore.getRecord(1);
        if (b != null)
        {
          // Only a stored 1 turns sound on; with no record the default stays.
          soundEnabled = b[0] == 1;
        }
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  public final void saveSettings()
  {
    try
    {
      byte[] b = new byte[1];
      if (soundEnabled)
      {
        b[0] = 1;
      }
      else
      {
        b[0] = 0;
      }
      RecordStore recordStore = RecordStore.openRecordStore("s", true);
      // The first record added gets id 1, which loadSettings reads.
      if (recordStore.getNumRecords() == 0)
      {
        recordStore.addRecord(b, 0, b.length);
      }
      else
      {
        recordStore.setRecord(1, b, 0, b.length);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e1)
    {
    }
  }
  
  
  public final Image createImageRetry(String path)
  {
    Image image = null;
    int retryCount = 10;
    // Makes up to 10 attempts with no pause. Only IOException is retried, and null is returned
    // when all attempts fail.
    while (image == null && retryCount > 0)
    {
        retryCount--;
        try {
            image = Image.createImage(path);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("createwrong !wrong");
        }
    }
    return image;
  }
  
  // Loads every image of the file when loadIndex is -1, otherwise only the one at loadIndex
  public final Image[] loadImageArray(String resourcePath, int loadIndex, int[][] frameInfo)
  {
    Image[] imageArray = null;
    try
    {
      // The file holds a 4-byte image count, then for each image a 4-byte length and its bytes,
      // read big-endian by DataInputStream.
      DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
      int count = inputStream.readInt();
      imageArray = new Image[count];
      for (int i = 0; i < count; i++)
      {
        int totalBytes = inputStream.readInt();
        if (loadIndex == -1)
        {
          byte[] byteBuffer = new byte[totalBytes];
          inputStream.read(byteBuffer);
          // With frameInfo set, the bytes are consumed but no image is made, so the slot stays
          // null.
          if (frameInfo == null)
          {
            imageArray[i] = createImageFromBytes(byteBuffer, 0, totalBytes);
            for (int retryCount = 10; imageArray[i] == null && retryCount > 0; retryCount--)
            {
              imageArray[i] = createImageFromBytes(byteBuffer, 0, totalBytes);
            }
            if (imageArray[i] == null)
            {
              if (errorLog == null)
              {
                errorLog = new StringBuffer();
              }
              errorLog.append("--creat img error");
            }
          }
        }
        else if (i != loadIndex)
        {
          inputStream.skip(totalBytes);
        }
        else if (i == loadIndex)
        {
          byte[] byteBuffer = new byte[totalBytes];
          inputStream.read(byteBuffer);
          if (frameInfo == null)
          {
            imageArray[i] = createImageFromBytes(byteBuffer, 0, totalBytes);
            int retryCount = 10;
            // Only the single requested image waits 100 ms between retries.
            while (imageArray[i] == null && retryCount > 0)
            {
              imageArray[i] = createImageFromBytes(byteBuffer, 0, totalBytes);
              retryCount--;
              Thread.yield();
              Thread.sleep(100L);
            }
            // errorLog is created only in the load-all path, so here a failure is logged only if
            // it already exists.
            if (imageArray[i] == null && errorLog != null)
            {
              errorLog.append("--creat img error");
            }
          }
        }
      }
      inputStream.close();
      System.out.println("}");
    }
    catch (Exception e)
    {
      // On a read failure the images loaded so far are returned, or null if the count was never
      // read.
      return imageArray;
    } finally
    {
      System.gc();
    }
    return imageArray;
  }

  public final Image createImageFromBytes(byte[] imageData, int offset, int length)
  {
    Image image = null;
    try
    {
      image = Image.createImage(imageData, offset, length);
    }
    catch (Exception e)
    {
    }
    return image;
  }


  public final Image loadImageSafe(String resourcePath)
  {
    Image image = null;
    int retryCount = 10;
    // Uses the same retry rule as createImageRetry.
    while (image == null && retryCount > 0)
    {
        retryCount--;
        try {
            image = Image.createImage(resourcePath);
        } catch (IOException iOException) {
            iOException.printStackTrace();
            System.out.println("createwrong !wrong");
        }
    }
    return image;
  }

  
}
