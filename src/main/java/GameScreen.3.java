import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable
{
  public int screenWidth = 240;
  public int screenHeight = 320;
  private Image bgImage = null;
  private Image frameImage = null;
  private int stateFlags;
  public static int counter = 0;
  private int mapPixelWidth;
  private int mapPixelHeight;
  private int[][] mapData = null;
  private int mapEventCount = 0;
  private boolean canTrigger = true;
  private Image[] tileImages = null;
  private Image[] animationFrames = null;
  private Image cursorImage = null;
  private int[] boundsBuffer = new int[4];
  private int animStep = 0;
  private byte[] buffer;
  private static int[][][] animationTable = null;
  private static int[][] tileMap = null;
  private Image[] spriteImages = null;
  private int animTimer = 0;
  private int actionIndex = 0;
  private int[][] enemyData = null;
  private int[][] entries = null;
  private int entryCount = 0;
  private int cameraX;
  private int cameraY;

  private Image[] spriteImages2 = null;
  private Monster[][] actors = null;
  private int[] unitCounts = new int[3];
  private int activeFighter = 0;
  private int activeGroup = 0;
  private int[][] battleGrid;
  private byte[][] slotData;
  private Image[] effectImages = null;
  private int gold = 0;
  private int combatCount = 0;
  private int[][] events = null;
  private int cachedCount = 0;
  private int actionCode = 0;
  private int[][] drawBuffers = null;
  private Image effectImage = null;
  private int[] damageLog = null;
  private static int[][] battleRules = null;
  public byte difficulty = 0;
  public static long lastTick = 0L;

  public static byte[] byteTable = { Byte.MAX_VALUE, 17, 57, 17, 20, 101 };

  /*
   * Performs a full attack sequence, including animations, visual effects, and damage application.
   * 
   * @param playerTurn True if the player is attacking, false if the AI is attacking.
   * 
   * @return 0 if the attack was successfully performed, 1 if the attacker did not have enough energy.
   */
  public final int performAttack2(boolean playerTurn)
  {
    int direction = 0;

    int skillId = this.actionCode & 0xFF;
    final int savedFlags = this.stateFlags;
    // Keeps only bits 8..15 of the current flags and sets mode 2 for the duration of the attack.
    // The saved value is written back once the attack finishes.
    this.stateFlags &= 65280;
    this.stateFlags |= 2;
    Monster target;
    Monster unit;
    int targetSide;
    if (playerTurn)
    {
      unit = this.actors[0][this.activeFighter];
      target = this.actors[1][this.activeGroup];
      targetSide = 1;
    }
    else
    {
      unit = this.actors[1][this.activeGroup];
      target = this.actors[0][this.activeFighter];
      targetSide = 0;
    }

    final int[] skillDetails = this.readIntTable(1, skillId, 7, 1);
    // states[4] is the pool the skill cost (skillDetails[6]) is paid from. If it is too low,
    // nothing is drawn or charged.
    if (unit.states[4] < skillDetails[6])
    {
      return 1;
    }
    unit.states[4] -= skillDetails[6];
    this.effectImage = this.effectImages[skillDetails[0]];
    unit.nextFrame();
    // serviceRepaints blocks until the pending paint has run, so each animation step is shown
    // before the effect fields change again.
    this.repaint();
    this.serviceRepaints();
    if (skillDetails[3] == 0)
    {
      final int[] effect = this.drawBuffers[0];
      effect[0] = 2;
      effect[1] = 0;
      effect[2] = skillDetails[4];
      // Effect images are horizontal strips of skillDetails[4] equal frames. For example, a 240 px
      // strip with 5 frames gives 48 px frames. A frame count of zero would divide by zero.
      effect[3] = this.effectImage.getWidth() / skillDetails[4];
      effect[4] = this.effectImage.getHeight();
      effect[5] = skillDetails[1];
      effect[10] = skillDetails[2];
      switch (skillDetails[1] & 0xFF00)
      {
        case 0:
          // Centres one frame horizontally on the target and places its top maxBounds[1] above the
          // target's position.
          effect[6] = target.position[0] - effect[3] / 2;
          effect[7] = target.position[1] - target.maxBounds[1];
          effect[8] = effect[6];
          effect[9] = effect[7];
          for (int j = 0; j < skillDetails[4]; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            // Each pass moves effect[6] left by one frame width. After all skillDetails[4] passes
            // it has moved by the full strip width.
            effect[6] -= effect[3];
            sleep(2);
          }
          break;
        case 1:
          if (playerTurn)
          {
            effect[6] = target.position[0];
            effect[7] = target.position[1];
            direction = -1;
          }
          else
          {
            effect[6] = target.position[0] - 48;
            effect[7] = target.position[1] - 48;
            direction = 1;
          }
          effect[8] = effect[6];
          effect[9] = effect[7];
          for (int k = 0; k < 8; ++k)
          {
            this.repaint();
            this.serviceRepaints();
            effect[6] += direction * 4;
            effect[7] += direction * 4;
            effect[8] += direction * 4;
            effect[9] += direction * 4;
          }
          break;
        case 2:
          effect[6] = target.position[0] - effect[3] / 2;
          effect[7] = target.position[1] - 24;
          effect[8] = effect[6];
          effect[9] = effect[7];
          for (int j = 0; j < 8; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            effect[7] += 4;
            effect[9] += 4;
          }
          break;
      }

      int damage = this.calcDamage(18, unit, target, skillId);
      this.lungeUnit(target);
      this.showDamage(target, damage, 37119);
      target.states[2] -= damage;
      // A defeated unit keeps 1 HP and is marked with scale 256. Area attacks skip units carrying
      // that mark.
      if (target.states[2] <= 0)
      {
        target.states[2] = 1;
        target.scale = 256;
      }
    }
    else
    {
      // Area skills give each unit slot j its own drawBuffers row. drawBuffers therefore needs at
      // least unitCounts[targetSide] rows.
      for (int j = 0; j < this.unitCounts[targetSide]; ++j)
      {

        Monster enemy;
        if ((enemy = this.actors[targetSide][j]).scale == 256)
        {
          continue;
        }
        final int[] effect = this.drawBuffers[j];
        effect[0] = 2;
        effect[1] = 0;
        effect[2] = skillDetails[4];
        effect[3] = this.effectImage.getWidth() / skillDetails[4];
        effect[4] = this.effectImage.getHeight();
        effect[5] = skillDetails[1];
        effect[10] = skillDetails[2];
      }

      switch (skillDetails[1] & 0xFF00)
      {
        case 0:
          for (int j = 0; j < this.unitCounts[targetSide]; ++j)
          {

            final int[] effect = this.drawBuffers[j];
            final Monster other = this.actors[targetSide][j];
            effect[6] = other.position[0] - effect[3] / 2;
            effect[7] = other.position[1] - other.maxBounds[1];
            effect[8] = effect[6];
            effect[9] = effect[7];
          }

          for (int j = 0; j < skillDetails[4]; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            for (int u = 0; u < this.unitCounts[targetSide]; ++u)
            {

              final int[] effect = this.drawBuffers[u];
              effect[6] -= effect[3];
            }

            sleep(2);
          }
          break;
        case 1:
          for (int j = 0; j < this.unitCounts[targetSide]; ++j)
          {

            final int[] effect = this.drawBuffers[j];
            final Monster other = this.actors[targetSide][j];
            if (playerTurn)
            {
              effect[6] = other.position[0];
              effect[7] = other.position[1];
              direction = -1;
            }
            else
            {
              effect[6] = other.position[0] - 48;
              effect[7] = other.position[1] - 48;
              direction = 1;
            }
            effect[8] = effect[6];
            effect[9] = effect[7];
          }

          for (int j = 0; j < 8; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            for (int u = 0; u < this.unitCounts[targetSide]; ++u)
            {

              final int[] effect = this.drawBuffers[u];
              effect[6] += direction * 4;
              effect[7] += direction * 4;
              effect[8] += direction * 4;
              effect[9] += direction * 4;
            }
          }
          break;
        case 2:
          for (int j = 0; j < this.unitCounts[targetSide]; ++j)
          {

            final int[] effect = this.drawBuffers[j];
            final Monster other = this.actors[targetSide][j];
            effect[6] = other.position[0] - effect[3] / 2;
            effect[7] = other.position[1] - 24;
            effect[8] = effect[6];
            effect[9] = effect[7];
          }

          for (int j = 0; j < 8; ++j)
          {
            this.repaint();
            this.serviceRepaints();
            for (int u = 0; u < this.unitCounts[targetSide]; ++u)
            {

              final int[] effect = this.drawBuffers[u];
              effect[7] += 4;
              effect[9] += 4;
            }
          }
          break;
      }

      // Setting slot 0 to 0 stops the effect in the first three buffers before damage numbers are
      // shown.
      for (int j = 0; j < 3; ++j)
      {
        this.drawBuffers[j][0] = 0;
      }

      for (int j = 0; j < this.unitCounts[targetSide]; ++j)
      {

        Monster enemy;
        if ((enemy = this.actors[targetSide][j]).scale == 256)
        {
          continue;
        }
        final int damage = this.calcDamage(18, unit, enemy, skillId);
        this.lungeUnit(enemy);
        this.showDamage(enemy, damage, 37119);
        enemy.states[2] -= damage;
        if (enemy.states[2] <= 0)
        {
          enemy.states[2] = 1;
          enemy.scale = 256;
        }
      }
    }
    // Runs the attacker's animation until nextFrame reports 0, so the attacker is back at rest
    // before the flags are restored.
    while (unit.nextFrame() != 0)
    {
    }
    this.stateFlags = savedFlags;
    this.effectImage = null;
    return 0;
  }

  public final int calcDamage(final int type, final Monster unit, final Monster defender, final int value)
  {
    // The shared counter is read once, so every roll in this call uses the same value. counter % 3
    // + 9 yields 9..11, which applies a 90%..110% spread after the integer halving.
    final int counter = GameScreen.counter;
    int result = 0;
    switch (type)
    {
      case 1:
        result = unit.states[8] * 4;
        break;
      case 2:
        result = unit.states[7] * 3;
        break;
      case 3:
        result = unit.states[6];
        // Equipment slots 14..17 hold -1 when empty. Each filled slot adds its column from table 3
        // (2 for offence, 3 for defence).
        for (int slot = 14; slot <= 17; ++slot)
        {
          if (unit.states[slot] != -1)
          {
            result += this.readIntTable(3, unit.states[slot], 8, 2)[2];
          }
        }
        break;
      case 4:
        result = unit.states[9];
        for (int slot = 14; slot <= 17; ++slot)
        {
          if (unit.states[slot] != -1)
          {
            result += this.readIntTable(3, unit.states[slot], 8, 2)[3];
          }
        }
        break;
      case 17:
        // Plain hit: twice the attacker's offensive total minus the defender's defensive total,
        // halved, then spread by 90..110%.
        result = (this.calcDamage(3, unit, null, 0) * 2 - this.calcDamage(4, defender, null, 0)) / 2 * (counter % 3 + 9) / 10;
        break;
      case 18:
      {
        final int[] skill = this.readIntTable(1, value, 7, 1);
        // The skill's power (skill[5]) scales the attacker's total. For example, attack 30 with
        // power 15 gives 30 * 15 * 2 / 10 = 90. Against defence 20 that is 70 / 2 = 35, then 31,
        // 35 or 38 depending on the counter. Power 10 equals a plain hit.
        result = (this.calcDamage(3, unit, null, 0) * skill[5] * 2 / 10 - this.calcDamage(4, defender, null, 0)) / 2 * (counter % 3 + 9) / 10;
        break;
      }
      case 33:
        result = unit.states[8] / 5;
        break;
      case 34:
        result = unit.states[8] / 2;
        break;
      case 50:
        result = 8 + value * 7;
        break;
      case 83:
        result = unit.states[13];
        for (int slot = 6; slot <= 10; ++slot)
        {
          // This type changes the unit: states 6..10 each rise by 1 + states[13] / 3 + 0 or 1. For
          // example, states[13] = 7 adds 3 or 4 to each.
          unit.states[slot] += 1 + result / 3 + counter % 2;
        }

        break;
      default:
        break;
    }
    // Every type, including unknown ones, ends here. A zero or negative result becomes 1..3, so
    // this method never returns less than 1.
    if (result <= 0)
    {
      result = counter % 3 + 1;
    }
    return result;
  }

  public final void initUnitStats(final int side, final int index)
  {
    final Monster unit;
    (unit = this.actors[side][index]).states[3] = this.calcDamage(1, unit, null, 0);
    unit.states[5] = this.calcDamage(2, unit, null, 0);
    unit.states[2] = unit.states[3];
    unit.states[4] = unit.states[5];
  }

  public final void drawTiles(final Graphics g)
  {
    if (this.animationFrames == null)
    {
      return;
    }
    
    int row = 0;
    drawBackground(g);
    if (this.animationFrames[0] == null) {
      return;
    }
    
    int[] topLeft = new int[2];
    int[] bottomRight = new int[2];
    
    for (int screenY = 16 - this.cameraY % 24 - 12; screenY <= 252; screenY += 12)
    {
      // Odd rows start half a tile (24 px) left to form the 48 x 24 diamond lattice. Java's %
      // keeps the sign, so a negative camera shifts the start right.
      for (int screenX = 3 - this.cameraX % 48 - row % 2 * 48 / 2; screenX <= 252; screenX += 48)
      {
        screenToIsoInto(screenX + 24 + this.cameraX - 3, screenY + this.cameraY - 16, topLeft);
        screenToIsoInto(screenX + 24 + this.cameraX - 3, screenY + 24 + this.cameraY - 16, bottomRight);
        // Only tiles whose top and bottom corners both map inside boundsBuffer are drawn. loadMap
        // raises the stored maxima by one before they are used here.
        if (topLeft[0] >= this.boundsBuffer[0] && topLeft[1] >= this.boundsBuffer[1] && bottomRight[0] <= this.boundsBuffer[2] && bottomRight[1] <= this.boundsBuffer[3])
        {
          g.drawImage(this.animationFrames[0], screenX, screenY - 5, 0);
        }
      }
      row++;
    }
  }

  public final void drawBackground(final Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

    if (this.cursorImage != null)
    {
      // Uses the same sub-tile offset as drawTiles, so the prebuilt image scrolls in step with the
      // tiles.
      g.drawImage(this.cursorImage, 3 - this.cameraX % 48, 16 - this.cameraY % 24, 0);
    }
  }

  public final void buildMapBuffer()
  {
    if (this.animationFrames == null)
    {
      return;
    }
    int row = 0;
    showLoading("裝載地圖中6%");
    Graphics g;
    (g = this.cursorImage.getGraphics()).setColor(this.animStep);
    g.setClip(0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight());
    g.fillRect(0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight());
    showLoading("裝載地圖中8%");
    // Starting at -12 and -24 and running one tile past each edge leaves no gap when the image is
    // drawn shifted by up to one tile.
    for (int screenY = -12; screenY < this.cursorImage.getHeight() + 24; screenY += 12)
    {
      for (int screenX = -row % 2 * 48 / 2; screenX < this.cursorImage.getWidth() + 48; screenX += 48)
      {
        if (this.animationFrames[1] != null)
        {
          g.drawImage(this.animationFrames[1], screenX, screenY, 0);
        }
      }
      row++;
    }
    showLoading("裝載地圖中9%");
  }

  public final void clearMapData(final boolean clearAll)
  {
    this.buffer = null;
    GameScreen.animationTable = (int[][][]) null;


    this.entryCount = 0;
    this.animTimer = 0;
    this.actionIndex = 0;
    this.enemyData = (int[][]) null;


    if(clearAll) {
      for (int i = byteTable[2]; i < this.spriteImages.length; ++i)
      {
        this.spriteImages[i] = null;
      }
    }

    // The slots are nulled before the count is reset, because the loop bound is that count.
    for (int i = 0; i < this.unitCounts[2]; ++i)
    {
      this.actors[2][i] = null;
    }

    this.unitCounts[2] = 0;
    for (int j = 0; j < 5; ++j)
    {
      this.events[j][0] = 0;
    }
    this.cachedCount = 0;

    // Without clearAll, only map-side state (side 2) goes away. The party and enemy actors, gold,
    // battle rules and low sprite slots survive.
    if (clearAll)
    {
      for (int i = 0; i < this.unitCounts[0]; ++i)
      {
        this.actors[0][i] = null;
      }
      this.unitCounts[0] = 0;

      for (int i = 0; i < this.unitCounts[1]; ++i)
      {
        this.actors[1][i] = null;
      }
      this.unitCounts[1] = 0;

      for (int i = byteTable[1]; i < this.spriteImages2.length; ++i)
      {
        this.spriteImages2[i] = null;
      }
      this.combatCount = 0;

      for (int k = 0; k < 5; ++k)
      {
        this.damageLog[k] = 0;
      }
      for (int l = 0; l < 10; ++l)
      {
        GameScreen.battleRules[l][1] = 0;
      }
      this.gold = 0;
    }
    System.gc();
  }

  public final void loadMap(final int mapId)
  {
    showLoading("裝載地圖中1%.........");
    this.difficulty = (byte)mapId;
    // Old map arrays are released before the new map is allocated.
    clearMapData(false);


    InputStream inputStream = openResource(262402, mapId);

    // Only this leading size is big-endian and it is only logged. Every later field is
    // little-endian.
    final int mapSize = readBigEndianInt(inputStream);
    System.out.println("MapSize = " + mapSize);
    // Width is stored in 24 px columns and height in 12 px half-rows. For example, raw values 10
    // and 20 both give 240 px.
    this.mapPixelWidth = readLittleEndian(inputStream, 2) * 24;
    this.mapPixelHeight = readLittleEndian(inputStream, 2) * 24 / 2;

    this.mapEventCount = readLittleEndian(inputStream, 1);
    this.mapData = new int[this.mapEventCount][5];
    for (int i = 0; i < this.mapEventCount; ++i)
    {
      this.mapData[i][0] = readLittleEndian(inputStream, 2);
      this.mapData[i][1] = readLittleEndian(inputStream, 2);
      this.mapData[i][2] = readLittleEndian(inputStream, 1);
      this.mapData[i][3] = readLittleEndian(inputStream, 1);
      this.mapData[i][4] = readLittleEndian(inputStream, 1);
    }
    for (int i = 0; i < this.boundsBuffer.length; ++i)
    {
      this.boundsBuffer[i] = readLittleEndian(inputStream, 2);
    }
    // Bounds are stored inclusive and made one larger here.
    this.boundsBuffer[2]++;
    this.boundsBuffer[3]++;
    this.animStep = readLittleEndian(inputStream, 4);
    // One byte per animationFrames slot: 255 leaves the slot empty, and any other value indexes
    // tileImages. The array length decides how many bytes are read.
    for (int i = 0; i < this.animationFrames.length; ++i)
    {
      int imageIndex;
      if ((imageIndex = readLittleEndian(inputStream, 1)) == 255)
      {
        this.animationFrames[i] = null;
      }
      else
      {
        this.animationFrames[i] = this.tileImages[imageIndex];
      }
    }
    showLoading("裝載地圖中5%");
    // Must follow the frame and colour fields, because buildMapBuffer draws animationFrames[1]
    // over animStep.
    buildMapBuffer();
    showLoading("裝載地圖中10%");
    System.out.println("Load Map 10%");
    final int objectCount = readLittleEndian(inputStream, 1);
    System.out.println("Load Map 11%");
    GameScreen.animationTable = new int[objectCount][][];
    GameScreen.tileMap = new int[objectCount][4];
    final byte[] usedSprites = new byte[180];
    for (int i = 0; i < 180; ++i)
    {
      usedSprites[i] = 0;
    }
    for (int i = 0; i < objectCount; ++i)
    {
      int x = readLittleEndian(inputStream, 2);
      int y = readLittleEndian(inputStream, 2);

      // convert to isometric coordinates
      GameScreen.tileMap[i][0] = (y * 2 - x) / 2;  // X
      GameScreen.tileMap[i][1] = (y * 2 + x) / 2;  // Y

      // read raw size values
      int cx = readLittleEndian(inputStream, 1);   // may be signed
      int cy = readLittleEndian(inputStream, 1);   // may be signed

      // convert to unsigned 0..255 if needed
      if (cx < 0)
      {
        cx += 256;
      }
      if (cy < 0)
      {
        cy += 256;
      }
      GameScreen.tileMap[i][2] = GameScreen.tileMap[i][0] - cx;
      GameScreen.tileMap[i][3] = GameScreen.tileMap[i][1] - cy;

      final int partCount = readLittleEndian(inputStream, 1);
      GameScreen.animationTable[i] = new int[partCount][4];
      for (int k = 0; k < partCount; ++k)
      {
        // read raw Δx / Δy values
        int offX = readLittleEndian(inputStream, 1);   // may be signed
        int offY = readLittleEndian(inputStream, 1);   // may be signed

        // convert to signed −128..127 if needed
        if (offX > Byte.MAX_VALUE)
        {
          offX -= 256;
        }
        if (offY > Byte.MAX_VALUE)
        {
          offY -= 256;
        }
        GameScreen.animationTable[i][k][0] = x + offX;
        GameScreen.animationTable[i][k][1] = y + offY;

        final int direction = readLittleEndian(inputStream, 1);
        final int spriteId = readLittleEndian(inputStream, 1);
        GameScreen.animationTable[i][k][3] = spriteId;
        // Sprite ids must be below 180, the size of usedSprites, even though the field is a full
        // byte.
        usedSprites[spriteId] = 1;

        // Direction codes above 5 leave the transform at 0, because new int arrays start zeroed.
        switch (direction)
        {
          case 0:
            GameScreen.animationTable[i][k][2] = 0;
            break;
          case 1:
            GameScreen.animationTable[i][k][2] = 8192;
            break;
          case 2:
            GameScreen.animationTable[i][k][2] = 16384;
            break;
          case 3:
            GameScreen.animationTable[i][k][2] = 90;
            break;
          case 4:
            GameScreen.animationTable[i][k][2] = 180;
            break;
          case 5:
            GameScreen.animationTable[i][k][2] = 270;
            break;
        }

      }
    }
    System.out.println("Load Map 25%");
    showLoading("裝載地圖中25%.........");
    // Only sprites this map uses are loaded, and slots still filled from an earlier map are
    // reused.
    for (int i = 0; i < 180; ++i)
    {
      if (usedSprites[i] == 1 && this.spriteImages[i] == null)
      {
        this.spriteImages[i] = loadImage(131074, i);
      }
    }

    System.out.println("Load 25% is ok");
    System.out.println("Load 45%");
    System.gc();
    showLoading("裝載地圖中60%.........");


    // one flag per cell, packed eight to a byte in the stream
    int bitCount;
    int dataLNum;
    // One flag per half-row cell plus one per column. For example, a 240 x 240 map gives 20 * (20
    // + 1) + 10 = 430 bits. 430 % 8 is 6, so 53 + 1 = 54 packed bytes are read.
    if ((bitCount = this.mapPixelHeight / 12 * (this.mapPixelWidth / 12 + 1) + this.mapPixelWidth / 24) % 8 == 0)
    {
      dataLNum = bitCount >> 3;
    }
    else
    {
      dataLNum = (bitCount >> 3) + 1;
    }

    // The unpacked buffer holds one byte (0 or 1) per cell, so it is eight times the size of the
    // packed data.
    this.buffer = new byte[bitCount];
    byte[] packedBits = new byte[dataLNum];
    try
    {
      readFully(inputStream, packedBits, 0, dataLNum);
      for (int i = 0; i < bitCount; ++i)
      {
        // Bits are unpacked least significant first: flag i is bit (i % 8) of byte i / 8. The sign
        // extension of a negative byte under >> does not matter because only bit 0 is kept after
        // the shift.
        this.buffer[i] = (byte)(((packedBits[i >> 3] >> i % 8 & 0x1) == 0x1) ? 1 : 0);
      }

      System.gc();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }


    System.gc();



    showLoading("裝載地圖中78%..........");

    // This count sets both animTimer and unitCounts[2]. actors[2] must have room for that many
    // entries.
    final int mapDataSize = readLittleEndian(inputStream, 1);
    this.animTimer = mapDataSize;
    final int[][] corners = new int[4][2];
    this.unitCounts[2] = mapDataSize;


    System.out.println("Load Map 80%");
    for (int i = 0; i < mapDataSize; ++i)
    {
      final int variant = readLittleEndian(inputStream, 1);

      corners[0][0] = readLittleEndian(inputStream, 2);
      corners[0][1] = readLittleEndian(inputStream, 2);
      corners[2][0] = readLittleEndian(inputStream, 2);
      corners[2][1] = readLittleEndian(inputStream, 2);

      // Two opposite corners come from the stream, and the other two are derived. For example,
      // (0,0) and (10,5) give (0,5) and (10,0).
      corners[1][0] = corners[0][0];
      corners[1][1] = corners[2][1];
      corners[3][0] = corners[2][0];
      corners[3][1] = corners[0][1];

      final int subType = readLittleEndian(inputStream, 1);
      final int typeId = readLittleEndian(inputStream, 1);
      final Monster unit;
      (unit = new Monster(this, 2, typeId, corners[0][0], corners[0][1], subType, 0, "", this.spriteImages2)).variant = variant;
      // corners is reused for the next record, so the values are copied one by one.
      for (int k = 0; k < 4; ++k)
      {
        for (int l = 0; l < 2; ++l)
        {
          unit.waypoints[k][l] = corners[k][l];
        }
      }
      // The payload depends on the variant. Any other variant reads nothing more, so the stream
      // must carry no payload for it.
      switch (variant)
      {
        case 0:
          unit.extraData = new int[3];
          for (int j = 0; j < 3; ++j)
          {
            unit.extraData[j] = readLittleEndian(inputStream, 1);
          }
          unit.auxData = new int[2];
          unit.auxData[0] = readLittleEndian(inputStream, 2);
          unit.auxData[1] = readLittleEndian(inputStream, 2);
          break;
        case 1:
          unit.label = readString(inputStream);
          break;
        case 2:
        {
          final int byteCount = readLittleEndian(inputStream, 1);
          unit.rawData = new byte[byteCount];
          for (int j = 0; j < byteCount; ++j)
          {
            unit.rawData[j] = (byte)readLittleEndian(inputStream, 1);
          }
          break;
        }
      }
      this.actors[2][i] = unit;
    }
    System.gc();
    showLoading("裝載地圖中90%.........");
    // Each row is two 2-byte fields followed by one 1-byte field.
    this.actionIndex = readLittleEndian(inputStream, 1);
    this.enemyData = new int[this.actionIndex][3];
    for (int i = 0; i < this.actionIndex; ++i)
    {
      this.enemyData[i][0] = readLittleEndian(inputStream, 2);
      this.enemyData[i][1] = readLittleEndian(inputStream, 2);
      this.enemyData[i][2] = readLittleEndian(inputStream, 1);
    }
    showLoading("裝載地圖中100%..........");
    try
    {
      inputStream.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    System.out.println("Load Map 100%");
    System.gc();
  }

}
