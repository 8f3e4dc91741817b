import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//遊戲畫面
public final class GameScreen extends FullCanvas
  implements Runnable
{
  //螢幕的寬跟高
  public int screenWidth = 240, screenHeight = 320;
  private Image bgImage = null;
  private Image frameImage = null;
  //狀態旗標 (低位元組: 戰鬥中的操作階段 0:選指令 1:選目標 2:攻擊中)
  private int stateFlags;
  public static int counter = 0;
  private int mapPixelWidth;
  private int[][] mapData = (int[][])null;
  private String message = "";
  private Image[] tileImages = null;
  private Image cursorImage = null;
  private int[] boundsBuffer = new int[4];
  private int animStep = 0;
  private static int[][] tileMap = (int[][])null;
private int animTimer = 0;
private int actionIndex = 0;
  private int[][] enemyData = (int[][])null;
  private byte[] buffer = null;
  
  private InputStream dataStream2 = null;
  private int phase;
  public boolean active = true;
  //[0]:我方角色 [1]:怪物
  private Monster[][] actors = (Monster[][])null;
  //戰鬥人數
  private int[] unitCounts = new int[3];
  //當前player的編號
  private int activeFighter = 0;
  //當前選擇的對象(要打誰)
  private int activeGroup = 0;
  //現在的錢
  private int gold = 0;
  //物品列表
  private byte[][] eventList = (byte[][])null;
  //物品數量
  private int combatCount = 0;
  private Image backImage = null;
  //目前選擇的指令
  private int cursorX = 0;
  private boolean battleActive = true;
  //選擇的行動 (256:攻擊, 512|仙術編號)
  private int actionCode = 0;
  //傷害數字顯示用資料
  private int[][] drawBuffers = (int[][])null;
  private Image effectImage = null;
  //選單要顯示的物品數量
  private int fadeMax = 0;
  //選單要顯示的物品列表
  private byte[][] eventData = (byte[][])null;
  private Image logoImage = null;
  //有沒有要打逃跑選項
  private boolean canEscape = false;
  //要不要音樂
  public static boolean soundEnabled = true;
  //3:遊戲選單 (畫返回鍵)
  public static byte fontStyle = (byte)0;
  
  public static long lastTick = 0L;
public Image[] menuImages;
  //指令游標位置
  public int cursorMode = 0;
public int animPhase = 0;
public int level;
//按下的按鍵
private int dialogState2;
//金錢顯示文字
private String goldLabel;
//選單用字型
private Font font;
//字型高
private int fontHeight;
//選單是否開啟
private boolean menuOpen;

//戰鬥結束時結算經驗值、金錢與物品
  public final void updateBattle()
  {
    //回合結束
    if ((this.stateFlags & 0xF00) == 256) {
      updateBattleTurn();
    }
//看看有沒有人死亡
    switch (checkBattleEnd()) {
    case 1:  //贏
      if (soundEnabled)
        playMusic(2);
      int expTotal = 0; //該次戰鬥總共獲得的經驗值
      int gp = 0;
      for (int u = 0; u < this.unitCounts[1]; u++) {
        expTotal += calcDamage(33, this.actors[1][u], null, 0);  //op 33 有關get怪物經驗值
      }
      int expGained = expTotal;
      showTitle("戰鬥勝利 每人獲得" + expGained + "經驗值");
      for (int slot = 0; slot < this.unitCounts[0]; slot++) {
        this.actors[0][slot].states[12] += expGained;  //繼續累計經過值 以便升級
        if (this.actors[0][slot].states[12] >= calcDamage(50, null, null, this.actors[0][slot].states[13])) { //op50有關確認是否有等級的足夠經驗值可以升級
          this.actors[0][slot].states[13] += 1;  //升1級
          calcDamage(83, this.actors[0][slot], null, 0);  //升級時的數值變化
          showTitle(this.actors[0][slot].displayName + " 升級到 " + this.actors[0][slot].states[13]);
          // Experience resets to 0 instead of subtracting the threshold, so the surplus is lost
          // and a unit gains at most one level per battle.
          this.actors[0][slot].states[12] = 0;  //回歸暫時經驗值掉最初
          // Stats are recomputed right after op 83 changes the level data, so the new values apply
          // before the next fighter is checked.
          initUnitStats(0, slot);  //重算同伴的數值
        }
      }
      int goldGained = 0;
      int dropFound = 0;
      String itemText = null;
      for (int drop = 0; drop < this.unitCounts[1]; drop++) {
        goldGained += calcDamage(34, this.actors[1][drop], null, 0);
      }
      showTitle("獲得金錢 " + goldGained);
      String str1 = " 獲得物品:    ";
      for (int drop = 0; drop < this.unitCounts[1]; drop++) {
        // A negative states[11] means the monster drops nothing.
        if (this.actors[1][drop].states[11] >= 0) {  //有掉落物品才做
          addEvent(this.actors[1][drop].states[11], 1);
          itemText = readString(4, this.actors[1][drop].states[11]);
          str1 = str1 + itemText + "  ";
          dropFound = 1;
        }
      }
      if (dropFound == 0)
        str1 = str1 + "無";
      showTitle(str1);
      this.gold += goldGained;
      for (int slot = 0; slot < this.unitCounts[0]; slot++) {
        Monster fighter = this.actors[0][slot];
        // After a win each fighter recovers a tenth of max HP and MP, capped at the max; for
        // example, max 250 gives +25, and any max below 10 gives nothing.
        int healHp = fighter.states[3] / 10;
        int healMp = fighter.states[5] / 10;
        fighter.states[2] += healHp;
        fighter.states[4] += healMp;
        if (fighter.states[2] > fighter.states[3])
          fighter.states[2] = fighter.states[3];
        if (fighter.states[4] <= fighter.states[5]) continue;
        fighter.states[4] = fighter.states[5];
      }
      resetRound();
      // Win and loss both move phase 2 to 1; only a loss with battleActive set ends the game
      // instead.
      if (this.phase != 2) break;
      this.phase = 1; break;
    case 2:  //輸
      resetRound();
      if (this.battleActive) {
        showTitle("戰鬥失敗,重新開始遊戲");
        returnToMenu();
      }
      else {
        if (this.phase != 2) break;
        this.phase = 1;
      }break;
    default:
    }
  }

//依按鍵移動目前角色，不能走時還原位置
  public final void handleCommand()
  {
    // Without a party member, actors[0][activeFighter] would not exist.
    if (this.unitCounts[0] < 1) {
      return;
    }
    Monster unit = this.actors[0][this.activeFighter];
    int[] savedPos = new int[2];
    int[] savedActive = new int[2];
    // Both position and spawnPos are saved because move() may change either; both are restored
    // when canMoveTo rejects the new spot.
    System.arraycopy(unit.position, 0, savedPos, 0, 2);
    System.arraycopy(unit.spawnPos, 0, savedActive, 0, 2);
    switch (this.dialogState2)
    {
    case -7:
      showExitMenu();
      return;
    case -6:
      showMainMenu2();
      return;
    // Any other key halts the unit and skips the collision check, since nothing moved.
    default:
      unit.stopMoving();
      return;
    // The FullCanvas arrow codes -1 to -4 share cases with the keypad digit codes 49, 51, 55 and
    // 57.
    case -4:
    case 57:
      unit.move(3);
      break;
    case -3:
    case 49:
      unit.move(0);
      break;
    case -2:
    case 55:
      unit.move(1);
      break;
    case -1:
    case 51:
      unit.move(2);
    }
    if (canMoveTo(unit.spawnPos, 0, this.activeFighter)) return;
    System.arraycopy(savedPos, 0, unit.position, 0, 2);
    System.arraycopy(savedActive, 0, unit.spawnPos, 0, 2);
  }

  public final void showMainMenu2()
  {
    String[] menuNames = { "狀態", "仙術", "物品", "系統", "返回" };
    while (true) {
      this.goldLabel = ("金錢 " + this.gold);
      int choice;
          if ((choice = showChoice(menuNames, 11, 24, this.font.stringWidth(menuNames[0]) + 16, 4 + (this.fontHeight + 2) * (menuNames.length + 1))) == -1) return;
      
      if (choice == 4) return;
      
      int result;
      switch (choice) {
      case 0: { //狀態
        result = 0;
        int savedFighter = this.activeFighter;
        boolean forward = true;
        // The status view stays open until a soft key (-6 or -7); left and right switch between
        // pages 1 and 2, and up and down cycle fighters with wraparound.
        while ((result != -6) && (result != -7))
        {
          if (forward) result = runMenu(1); else {
            result = runMenu(2);
          }
          switch (result) {
          case -4:
          case -3:  //右,左
            forward = !forward;
            break;
          case -2:
          case -1:  //下,上
            this.activeFighter += 1;
            if (this.activeFighter >= this.unitCounts[0])
              this.activeFighter = 0;
          }
        }
        // Browsing status changes activeFighter, so the fighter whose turn it is gets restored
        // here.
        this.activeFighter = savedFighter;
        break;
      }
      case 1: { //仙術
        String[] fighterNames = new String[this.unitCounts[0]];
        int savedFighter = this.activeFighter;
        for (int f = 0; f < this.unitCounts[0]; f++) {
          fighterNames[f] = this.actors[0][f].displayName;
        }
        if (((result = showChoice(fighterNames, this.screenWidth / 16 + 8, this.screenHeight / 16 + 8, this.screenWidth / 2, 12 + (this.fontHeight + 8) * fighterNames.length)) >= 0)) {
          this.activeFighter = result;
          fontStyle = (byte)3;
          if (this.actors[0][result].tick <= 0)
            showTitle(this.actors[0][result].displayName + "未學任何仙術");
          else {
            runMenu(3);
          }
        }
        this.activeFighter = savedFighter;
        break;
      }
      case 2: //物品
        showItemMenu(); break;
      case 3: //系統
        String[] saveMenu = { "存儲進度", "讀取進度", "新遊戲", "離開遊戲", "遊戲幫助", "聲音設置" };
        while ((result = showChoice(saveMenu, 11, 24, this.font.stringWidth(saveMenu[0]) + 16, 4 + (this.fontHeight + 3) * (saveMenu.length + 1))) != -1)
        {
          if (result == 6) break;
          switch (result) {
          case 0:
            showLoading("正在存儲...");
            result = save(-1);
            fontStyle = (byte)3;
            switch (result) {
            case -1:
              showBox("存儲失敗!");
              break;
            case 1:
              showBox("存儲空間已滿！");
              break;
            case 0: showTitle("存儲成功!");
            }
            break;
          case 1:  //讀取進度
            // A successful load returns at once, because the game state has been replaced under
            // the menu.
            if ((result = load()) == 0) {
              return;
            }
            switch (result) {
            case -1:
              showTitle(" 讀取進度失敗!");
              break;
            case 1: showTitle(" 存檔為空");
            }
            break;
          case 2:
            returnToMenu();
            openResource(0);
            return;
          case 3:
            returnToMenu();
            return;
          case 4:
            showMenu(helpText);
            break;
          case 5:
            showMusicMenu();
          }
        }
      }
    }
  }

  public final void paintMenu(Graphics g)
  {
    switch (fontStyle) {
    case 3:
      // 16777215 is 0xFFFFFF, white in RGB.
      drawSoftKeys(g, null, "返回", 16777215);
      break;
    default:
      break;
    }
  }

  public final boolean showExitMenu()
  {
    String[] exitOptions = { "返回遊戲", "退出遊戲" };
    this.menuOpen = true;
    int choice;
    // Only "exit" returns true; "back" also resets the command cursor to its first entry.
    switch (choice = showChoice(exitOptions, this.screenWidth / 16 - 1, this.screenHeight / 16 + 10, this.screenWidth / 2, 8 + (this.fontHeight + 8) * exitOptions.length)) {
    case 0:
      this.cursorMode = 0;
      this.cursorX = 0; break;
    case 1:
      returnToMenu();
      return true;
    default:
      break;
    }
      return false;
  }


  //調出 道具/裝備 選單
  public final void showItemMenu()
  {
    String[] eqOptions = { "使用", "裝備" };
    int mode;
    if ((mode = showChoice(eqOptions, this.screenWidth / 4, this.screenHeight / 4, 48, 48)) == -1) {
      return;
    }
    int spare = 0;
    int count = 0;
    int[] fighters = new int[this.unitCounts[0]];
    for (int u = 0; u < this.unitCounts[0]; u++) {
      // Fallen members (scale 256) are left out of the target list, so pick indexes fighters, not
      // actors.
      if (this.actors[0][u].scale == 256) continue;
      fighters[count] = u;
      count++;
    }
    String[] names = new String[count];
    for (int u = 0; u < count; u++) {
      names[u] = this.actors[0][fighters[u]].displayName;
    }
    while (true) {
      if (this.combatCount <= 0) {
        fontStyle = (byte)3;
        showTitle("現在還沒有物品");
        return;
      }
      // eventData and fadeMax point at the inventory only while runMenu(4) draws it, then are
      // cleared.
      this.eventData = this.eventList;
      this.fadeMax = this.combatCount;
      int itemIndex = runMenu(4);
      this.eventData = null;
      if (itemIndex == -1) return;
      int pick;
      if ((pick = showChoice(names, 16, 16, this.screenWidth / 2, 8 + names.length * (this.fontHeight + 8))) == -1) continue;
      int slot = fighters[pick];
      int[] itemData = readIntTable(3, this.eventList[itemIndex][0], 8, 2);
      int itemType = itemData[0];
      switch (mode) {
      case 0:
        switch (itemType) {
        case 1: //藥水,回血道具
          applyEffect(slot, this.eventList[itemIndex][0]);
          fontStyle = (byte)3;
          // For type 1, itemData[2] and itemData[3] are shown as the HP and MP gained.
          showTitle("體力增加" + itemData[2] + " 魔法增加 " + itemData[3]);
          break;
        case 2:
          applyEffect(slot, this.eventList[itemIndex][0]);
          break;
        default:
          fontStyle = (byte)3;
          showTitle("該物品不能使用");
        }
        break;
      default:
        // Only item types 14 to 17, inclusive, can be equipped.
        if ((itemType < 14) || (itemType > 17)) {
          fontStyle = (byte)3;
          showTitle("該物品不能裝備");
        }
        else {
        //裝備體力武器...等等
          fontStyle = (byte)3;
          showTitle("裝備成功");
          applyEffect(slot, this.eventList[itemIndex][0]);
        }
      }
    }
  }

  //執行玩家勾選的動作
  public final void handleSelection()
  {
    switch (this.stateFlags & 0xFF)  //戰鬥中的操作階段
    {
      case 0:  //0:選擇指令
        switch (this.dialogState2)
        {
        case -7:
          this.cursorMode = 0;
          this.cursorX = 0;
          showExitMenu();
          break;
        case -6:
        case -5:
          switch (this.cursorX) {
            case 0:  //攻擊
              // 65280 (0xFF00) clears the phase byte; OR-ing in 1 moves to target selection.
              this.stateFlags &= 65280;
              this.stateFlags |= 1;
              // The default target is the first enemy whose scale is not 256.
              for (int i = 0; i < this.unitCounts[1]; i++) {
                if (this.actors[1][i].scale != 256) {
                  this.activeGroup = i;
                  break;
                }
              }
              this.actionCode = 256;
              break;
            case 1: //仙術
              if (this.actors[0][this.activeFighter].tick <= 0) {
                fontStyle = (byte)3;
                showTitle(this.actors[0][this.activeFighter].displayName + "還未學任何仙術");
              } else {
                fontStyle = (byte)3;
                int spell;
                if ((spell = runMenu(3)) == -1) break;
                byte spellId = this.actors[0][this.activeFighter].flags[spell];
                this.stateFlags &= 65280;
                this.stateFlags |= 1;
                for (int i = 0; i < this.unitCounts[1]; i++) {
                  if (this.actors[1][i].scale != 256) {
                    this.activeGroup = i;
                    break;
                  }
                }
                // The high byte (512) marks a spell and the low byte carries its id; phase 1
                // branches on actionCode & 0xFF00.
                this.actionCode = (512 | spellId);
              }
              break;
            case 2:
              String[] statusNames = null;
              if (!this.canEscape)
                statusNames = new String[] { "狀態", "待命" };
              else {
                statusNames = new String[] { "狀態", "逃跑" };
              }
              int choice;
              switch (choice = showChoice(statusNames, this.screenWidth / 64 + 25, this.screenHeight / 32 + 25, this.screenWidth / 3, 16 + this.fontHeight * 2)) {
              case 0:
                fontStyle = (byte)3;
                runMenu(5); break;
              case 1:
                // With no escape option, the second entry is "wait", which simply ends this
                // fighter's turn.
                if (!this.canEscape) {
                  advanceTurn(); break;
                }
                resetRound();
              }

              break;
            case 3: //物品
              showItemMenu();
            }

          // The key is cleared so the same press is not handled again on the next update.
          this.dialogState2 = 0;
          break;
        // Each arrow key sets the command index and its matching cursor position together: up 0/0,
        // left 1/6, down 2/4, right 3/2.
        case -4:
          this.cursorX = 3;
          this.cursorMode = 2;
          break;
        case -3:
          this.cursorX = 1;
          this.cursorMode = 6;
          break;
        case -2:
          this.cursorMode = 4;
          this.cursorX = 2; break;
        case -1:
          this.cursorX = 0;
          this.cursorMode = 0;
        }

        break;
      
      case 1: //1:選擇目標
        int prev = this.activeGroup;
        switch (this.dialogState2) {
        // Back cancels targeting and returns to command selection without spending the turn.
        case -7:
          this.stateFlags &= 65280;
          this.stateFlags |= 0; break;
        case -6:
        case -5:
          switch (this.actionCode & 0xFF00) {
          case 256:
            performAttack(true); break;
          case 512:
            // A result of 1 means not enough MP; the phase returns to 0 and advanceTurn is
            // skipped, so the fighter can choose again.
            if (performAttack2(true) != 1) break;
            fontStyle = (byte)3;
            showTitle("魔法值不夠,不能使用該魔法");
            this.stateFlags &= 65280;
            this.stateFlags |= 0;
            this.cursorX = 0;
            return;
          }

          advanceTurn(); break;
        case -4:
          // Enemies use slots 0, 1 and 2. Right moves from slot 1 to 0, or to 2 if 0 is down, and
          // from 0 to 2.
          switch (this.activeGroup) {
          case 0:
            if ((this.unitCounts[1] >= 3) && (this.actors[1][2].scale != 256))
              this.activeGroup = 2; break;
          case 1:
            if (this.actors[1][0].scale != 256) {
              this.activeGroup = 0;
              break;
            }
            if ((this.unitCounts[1] >= 2) && (this.actors[1][2].scale != 256))
              this.activeGroup = 2;
          }

          break;
        case -3:
          // Left moves from slot 2 to 0, or to 1 if 0 is down, and from 0 to 1.
          switch (this.activeGroup) {
          case 0:
            if ((this.unitCounts[1] >= 2) && (this.actors[1][1].scale != 256))
              this.activeGroup = 1; break;
          case 2:
            if (this.actors[1][0].scale != 256) {
              this.activeGroup = 0;
              break;
            }
            if ((this.unitCounts[1] >= 2) && (this.actors[1][1].scale != 256))
              this.activeGroup = 1;
          }

          break;
        }
        // A move onto a slot beyond the enemy count is undone.
        if (this.activeGroup >= this.unitCounts[1]) {
          this.activeGroup = prev;
        }
      }
  }

  public final int performAttack(boolean isPlayer)
  {
    int spare0 = 0;
    int spare1 = 0;
    int savedFlags = this.stateFlags;
    // 65280 is 0xFF00, so this keeps the high byte that updateBattle tests and replaces only the
    // low-byte phase with 2 while the attack animates; line 608 restores the earlier flags.
    this.stateFlags &= 65280;
    this.stateFlags |= 2;
    Monster attacker;
    Monster defender;
    if (isPlayer)
    {
      attacker = this.actors[0][this.activeFighter];
      defender = this.actors[1][this.activeGroup];
    }
    else {
      attacker = this.actors[1][this.activeGroup];
      defender = this.actors[0][this.activeFighter];
    }
    int savedX = attacker.position[0];
    int savedY = attacker.position[1];
    if (isPlayer)
    {
      // The player attacker steps 16 pixels past the defender's maxBounds[2] edge and 16 down,
      // while an enemy attacker goes to the opposite side; lines 598-599 put it back after
      // nextFrame returns 0.
      attacker.position[0] = (defender.position[0] + defender.maxBounds[2] + 16);
      attacker.position[1] = (defender.position[1] + 16);
    }
    else {
      attacker.position[0] = (defender.position[0] - defender.maxBounds[0] - 16);
      attacker.position[1] = (defender.position[1] - 16);
    }
    
    this.repaint();
    this.serviceRepaints();
    sleep(50);
    while (attacker.nextFrame() != 0) {
      repaint();
      serviceRepaints();
      sleep(50);
    }
    attacker.position[0] = savedX;
    attacker.position[1] = savedY;
    int damage = calcDamage(17, attacker, defender, 256);
    lungeUnit(defender);
    showDamage(defender, damage, 16711680);
    defender.states[2] -= damage;
    // A defeated unit keeps 1 HP and gets scale 256; every target and party loop here skips units
    // whose scale is 256.
    if (defender.states[2] <= 0) {
      defender.states[2] = 1;
      defender.scale = 256;
    }
    this.stateFlags = savedFlags;
    return 0;
  }

  
  public final void lungeUnit(Monster target)
  {
    int dir = -1;
    int spare = 0;
    int startX = target.position[0];
    // The target shifts -3, +3, -3, +3 pixels from its start, then snaps back.
    for (int step = 0; step < 4; step++) {
      target.position[0] = (startX + 3 * dir);
      dir = -dir;
      repaint();
      serviceRepaints();
    }
    target.position[0] = startX;
  }

  public final void showDamage(Monster target, int value, int color)
  {
    // Slot 0 of drawBuffers is the damage popup: [0] visible flag, [2] and [3] position, [4]
    // number, [5] color.
    int[] drawArgs = drawBuffers[0];
    drawArgs[0] = 1;
    drawArgs[1] = 0;
    drawArgs[2] = target.position[0];
    // The number starts 6 pixels above the target's top bound and rises 1 pixel per frame, 8
    // pixels over the 8 frames.
    drawArgs[3] = (target.position[1] - target.maxBounds[1] - 6);
    drawArgs[4] = value;
    drawArgs[5] = color;
    for (int frame = 0; frame < 8; frame++) {
      repaint();
      serviceRepaints();
      drawArgs[3] -= 1;
      sleep(10);
    }
    // Clearing the flag hides the popup once the rise ends.
    drawArgs[0] = 0;
  }

}
