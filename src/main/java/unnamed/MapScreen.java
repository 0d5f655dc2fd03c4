/*
 * Runs the overworld map mode: key input, per-frame updates and painting each switch on one small
 * state number (1 map, 2 menu, 5 hero status, 6 army, 7 unit info, 8 dialog, 9 tile-change
 * animation, 10 recruit or sell), and setState sets each state up as it is entered. On the map,
 * the numeric keys grow or trim a tile path held in pathX/pathY, computePathCost charges each
 * tile's terrain cost against moveBudget, and key 5 starts a walk that updateMove advances one
 * node per update. Stepping onto an event tile goes through startEvent and runEvent, which grant
 * resources, start battles, load dialog or change tiles; finishEvent flags the event and can chain
 * a follow-up event on the hero's tile. nextTurn refills movement, pays income from taken
 * buildings and towns, grows the recruit pool and restores mana.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 地图界面流程：主角移动、路径规划、事件触发、菜单、兵力管理、招募与对话
 */
public class MapScreen {

  /**
   * pathLength counts the used entries of pathX/pathY, where entry 0 is the hero's own tile.
   * remainingMoves is moveBudget minus the cost of nodes 1 onward, or -1 when the path crosses a
   * tile with zero cost or an event that blocks it.
   */
  private int pathLength, remainingMoves;
  /**
   * moveBudget is the movement left this turn, refilled from playerState.getStat(5) by nextTurn.
   * pathIndex is -1 while the hero stands still; from 0 upward it is the path node reached so far
   * during a walk.
   */
  public int moveBudget, pathIndex;
  /**
   * Path nodes are stored as bytes, with room for 30 entries; handleMapKey keeps the count to at
   * most getStat(5) + 1.
   */
  private byte[] pathX, pathY;
  public GameScreen game; // 游戏引用
  /**
   * Cycles 0 to 7 on every map update. drawPath flips the cursor arrow while it is 0 to 3, so the
   * arrow alternates every four updates.
   */
  private int moveFrame; // 移动时动画帧
  /**
   * drawPath uses walkPhase & 6, which gives 0, 0, 2, 2 for phases 0 to 3, so the walking sprite
   * changes every second update.
   */
  private int walkPhase; // 主角行走状态帧 0-3

  /**
   * drawPath adds facing << 2 to the hero block, so each direction has its own group of four
   * blocks. Example: facing 3 with walkPhase 2 gives block 2 + 2 + 12 = 16.
   */
  private int facing; // 行走朝向：0右1左2上3下

  /**
   * Bit i allows unit type i to grow in growRecruits and to be picked in handleUnitKey. Event type
   * 9 sets bits, and startNewGame resets the mask to 3, which enables types 0 and 1.
   */
  public int unlockMask = 19; // 招募解锁 位域7bit 标识兵种是否解锁

  /**
   * Indexed by unit type 0 to 6. Buying takes from it, and selling and growRecruits add to it.
   */
  public short[] recruits; // 可招募的兵力数量

  /**
   * Also chooses the button labels in drawRecruit (set 5 + tradeMode).
   */
  private int tradeMode = 0; // 0征兵1出售

  /**
   * tradeAmount is entered one digit place at a time and is held between 0 and tradeMax, which
   * computeTradeMax sets.
   */
  private int tradeAmount, tradeMax; // 交易数量/最大交易数
  /**
   * Toggled by key 0 on the unit info page and cleared by every setState.
   */
  private boolean showDetail = false;
  /**
   * Place 0 is the rightmost digit: drawTradeTotals puts the arrows at x - 5 + (3 - digitIndex) *
   * 6.
   */
  private int digitIndex; // 0个位1十位2百位3千位

  /**
   * The hero's tile coordinates, compared against path nodes, event positions and region bounds.
   */
  public int x, y;
  /**
   * Index of the event being run. Events take 4 bytes each in worldData.events (y, x, type,
   * param), and runEvent, finishEvent and updateAnimation all read this slot.
   */
  private int eventIndex;
  /**
   * Static. When it is 0, paint calls nextTurn, so after startNewGame sets it to 0 the first paint
   * starts turn 1.
   */
  public static int turnCount = 0; // 当前游戏轮合计 起始为0

  /**
   * Uses the same index order as the four cost entries per unit type in Hero.itemCost.
   */
  public short[] resources; // 持有资源数量 0金币1木头2铁3宝石

  /**
   * Gold paid each turn for each taken town in applyTurnBonuses.
   */
  public int bonusGold = 5; // 每个城镇每轮获得金币
  private boolean showResources;
  /**
   * Shared by several screens: menu item 0 to 6, army slot 0 to 4, or unit type 0 to 6 on the unit
   * info and recruit pages. setState resets it for the menu and the army screen, but keeps it when
   * entering state 10, so recruiting acts on the unit chosen in state 7.
   */
  private int selection; // 交互界面中当前选中LIST项目索引

  private int state = 0;
  /**
   * States 5, 6, 7 and 10 repaint only while this is set and then clear it. Key handlers set it to
   * force one repaint and clear it again in their default case for keys they ignore.
   */
  private boolean needsRedraw = true;

  /**
   * Bit i is set the first time the hero steps into region i. Until all five bits are set,
   * canMoveTo keeps the view from scrolling into regions whose bit is clear.
   */
  public int regionMask = 1; // 已到达的地区标识，位域，默认仅0可到达
  /**
   * Each int packs x in its top byte, then y, width and height in the lowest byte. The loops start
   * at index 1, so entry 0 is never tested.
   */
  private int[] regions = {4878, 921106, 236458504, 235672076, 318770444}; // 所有地区的边界：x,y,w,h 各占一字节

  /**
   * Eight labels of four characters each; drawMenu takes item i at offset i * 4, and offset 28 is
   * the sound-off label drawn in place of item 5 when volume is 0.
   */
  private String menuLabels = "继续游戏行动结束查看状态查看兵力存储进度声音 开退出游戏声音 关";
  /**
   * 0 browses the slots, 1 picks the slot to merge into, 2 splits the counts between armyFrom and
   * armyTo.
   */
  private int subMode = 0; // 兵力管理子模式
  /**
   * In subMode 2 these hold the working counts of the two slots. The left and right keys move one
   * unit between them, so their sum stays fixed until confirm writes them back.
   */
  private int selectedValue = 0;
  private int targetValue = 0;
  private int armyFrom;
  private int armyTo;
  /**
   * dialogIndex is the current line and dialogCount the number of lines; offsetInString is the
   * character offset of the text now shown, and charPos how far into the current line it is.
   * charsPrinted is how much the last drawDialog showed, which updateDialog then skips.
   */
  private int dialogIndex, offsetInString, charsPrinted, charPos, arrowFrame, dialogCount;
  /**
   * Two bytes per dialog line: its length in characters, then the speaker index into the name list
   * drawn by drawDialog.
   */
  private byte[] dialogTable;
  private String dialog = "";

  /**
   * Only allocates the arrays; startNewGame or resumeMap must run before the map is used.
   */
  public MapScreen(GameScreen g) {
    pathX = new byte[30]; // 最大路径规划距离
    pathY = new byte[30];
    game = g;
    resources = new short[4];
    recruits = new short[7];

  }

  /**
   * moveBudget is set before resetPath because resetPath copies it into remainingMoves. Setting
   * turnCount to 0 makes the next paint call nextTurn, which starts turn 1, pays income and
   * refills movement again.
   */
  public void startNewGame() {
    regionMask = 0x01;
    showResources = false;
    turnCount = 0;
    unlockMask = 0x03;
    x = 0x01;
    y = 0x00;
    pathIndex = -1;
    facing = 0x03;
    resources = new short[4];
    recruits = new short[7];
    resources[0] = 30;
    recruits[0] = 10;
    recruits[1] = 5;
    moveBudget = game.playerState.getStat(5);
    resetPath();
    setState(1);
  }

  /**
   * Keeps position, resources and turn, puts the view origin 4 tiles up and left of the hero, and
   * clears any path.
   */
  public void resumeMap() {
    showResources = false;
    game.worldRenderer.setOrigin(x - 4, y - 4);
    pathIndex = -1;
    facing = 0x03;
    resetPath();
    setState(1);
  }

  /**
   * Clears showDetail for every state, then prepares the state being entered.
   */
  private void setState(int newState) {
    showDetail = false;
    this.state = newState;
    switch (state) {
      case 1: // 地图
        game.tuneSound.playLooped();
        break;
      case 2: // 菜单
        selection = 0;
        // With no movement left, the cursor starts on item 1, ending the turn.
        if (moveBudget <= 0) {
          selection = 1;
        }
        break;
      case 5: // 查看状态
        needsRedraw = true;
        break;
      case 6: // 兵力管理
        game.playerState.clampStats();
        needsRedraw = true;
        selection = 0;
        subMode = 0;
        break;
      case 7: // 兵种信息
        needsRedraw = true;
        selection = 0;
        SoundPlayer.stopPlaying();
        break;
      case 8: // 对话
        dialogIndex = 0;
        offsetInString = 0;
        break;
      case 9: // 动画
        // Restarts the count that updateAnimation checks at 10 and 40.
        animTimer = 0;
        break;
      case 10: // 招募
        tradeMode = 0;
        // tradeMode was just set to 0, so this always computes the buying limit.
        computeTradeMax(tradeMode == 1);
        break;
    }
  }

  /**
   * Also zeroes the amount and digit place. When selling, the limit is the army's count of that
   * unit from sumItemBonus, and a negative result is raised to 0.
   */
  private void computeTradeMax(boolean isSell) {
    tradeAmount = 0;
    digitIndex = 0;
    if (!isSell) {
      // Buying is limited by the recruit pool and by every resource the unit costs: the minimum of
      // recruits and resources[i] / cost[i] over nonzero costs. Costs are the 4 entries of
      // Hero.itemCost starting at selection * 4. Example: 10 recruits, 30 gold and a price of 5
      // gold give 6.
      tradeMax = recruits[selection];
      int max = tradeMax;
      int c = 0;
      for (int i = 0; i < 4; i++) { // 根据持有资源计算最大可以购买的数量
        if (Hero.itemCost[(selection << 2) + i] > 0) {
          c = resources[i] / Hero.itemCost[(selection << 2) + i];
          if (c < tradeMax) {
            tradeMax = c;
          }
        }
      }

    } else {
      tradeMax = game.playerState.sumItemBonus(selection);
    }
    if (tradeMax < 0) {
      tradeMax = 0;
    }
  }

  /**
   * Key presses in states that are not listed, such as the animation state 9, are ignored; on the
   * status page only the right soft key, which returns to the map, does anything.
   */
  public void handleKey(int key) {
    switch (state) {
      case 1:
        if (pathIndex > 0) { // 主角沿路径移动中，禁止按键操作
          return;
        }
        handleMapKey(key);
        break;
      case 2:
        handleMenuKey(key);
        break;
      case 5:
        switch (key) {
          case -7: // 右软键
            setState(1);
            return;
        }
        break;
      case 6:
        handleArmyKey(key);
        break;
      case 7:
        handleUnitKey(key);
        break;
      case 8:
        updateDialog(key);
        break;
      case 10:
        handleRecruitKey(key);
        break;
    }
  }

  /**
   * Draws the event markers, then an arrow on each node strictly between the start and the end,
   * turned to match the step into it: frame 0 horizontal, frame 1 vertical, flipped for leftward
   * steps or steps with growing y. The cursor then gets the last step's arrow, and the hero sprite
   * is drawn on top.
   */
  private void drawPath(Graphics g) {
    drawEvents(g);
    byte px = pathX[0], py = pathY[0];
    int frame = 0;
    int frameCursor = 0;
    for (int i = 1; i < pathLength; i++) {
      frameCursor = 0;
      if (pathX[i] == px) {
        if (pathY[i] > py) {
          frameCursor = DirectGraphics.FLIP_VERTICAL;
        }
        frame = 1;
      }
      if (pathY[i] == py) {
        if (pathX[i] < px) {
          frameCursor = DirectGraphics.FLIP_HORIZONTAL;
        }
        frame = 0;
      }
      px = pathX[i];
      py = pathY[i];
      // frame and frameCursor are already set for the last step before this break, so the cursor
      // drawn after the loop points along the final step. With pathLength 1 the loop never runs
      // and both stay 0.
      if (i == pathLength - 1) { // 最后一个点不绘制
        break;
      }
      game.borderLayer.drawBlock(g, game.worldRenderer.toScreenX(pathX[i]),
          game.worldRenderer.toScreenY(pathY[i]), frameCursor, frame);
    }
    // Flips the arrow across its own axis during moveFrame 0 to 3, so the cursor alternates
    // between two mirror images.
    if (moveFrame < 4) {
      if (frame == 0) {
        frameCursor |= DirectGraphics.FLIP_VERTICAL;
      } else {
        frameCursor |= DirectGraphics.FLIP_HORIZONTAL;
      }
    }
    game.borderLayer.drawBlock(g, game.worldRenderer.cursorScreenX(), game.worldRenderer.cursorScreenY(),
        frameCursor, frame);
    if (game.worldRenderer.isVisible(x, y)) {
      game.borderLayer.drawBlock(g, game.worldRenderer.toScreenX(x), game.worldRenderer.toScreenY(y), 0,
          2 + (walkPhase & 6) + (facing << 2));
    }
  }

  /**
   * Called once per update in state 1. Region entry is checked first, then the animation counters
   * advance even while the hero stands still, and then a walk in progress moves one node.
   */
  private void updateMove() {
    checkRegionEnter();
    {
      // This runs every frame before the step. With no moves left and bit 1 of game.hintFlags
      // clear, the hero does not advance.
      if (moveBudget <= 0 && (game.hintFlags & (1 << 1)) == 0) {
        game.startDialog(18); // 体力不足
        return;
      }
    }
    moveFrame++;
    moveFrame &= 7;
    walkPhase++; // 行走状态循环播放
    walkPhase &= 3;
    // Example: with a budget of 10 and a path costing 4, remainingMoves is 6, and once pathIndex
    // passes the last node moveBudget becomes 6.
    if (pathIndex >= 0) {
      pathIndex++;
      if (pathIndex >= pathLength) {
        moveBudget = remainingMoves; // 路径走完，扣点
        resetPath();
      } else {
        // The facing comes from the step to the next node: up when y falls, down when it rises,
        // left when x falls, right when it rises.
        if (x == pathX[pathIndex]) {
          if (y > pathY[pathIndex]) {
            facing = 2;
          } else {
            facing = 3;
          }
        }
        if (y == pathY[pathIndex]) {
          if (x > pathX[pathIndex]) {
            facing = 1;
          } else {
            facing = 0;
          }
        }
        x = pathX[pathIndex]; // 主角移动更新
        y = pathY[pathIndex];
      }
      // Runs after every step, so an event on any node, including the last one, stops the walk on
      // arrival.
      if (tryEnterTile()) {
        // When an event stops the walk, remainingMoves already has the cost of the whole path
        // taken off. This adds back one point for each node after pathIndex. Example: pathLength 6
        // and pathIndex 3 give remainingMoves + 2. At the end of the path it is already paid.
        if (pathIndex >= 0) {
          moveBudget = remainingMoves + pathLength - pathIndex - 1; // 遇到事件停下，只扣已走过的点
        }
        resetPath();
      }
    }
  }

  /**
   * Tests whether the 8-tile square that starts at (xx, yy) overlaps any region not yet reached;
   * handleMapKey calls it with the next view origin. Example with a region at x1 10 and w 5:
   * origins with x from 3 to 14 overlap on that axis.
   */
  private boolean canMoveTo(int xx, int yy) {
    if ((regionMask & 0x1f) == 0x1f) { // 查看是否所有地区已全到达
      return true;
    }
    for (int i = 1; i < 5; i++) {
      int x1 = (regions[i] >> 24) & 0xff;
      int y1 = (regions[i] >> 16) & 0xff;
      int w = (regions[i] >> 8) & 0xff;
      int h = (regions[i] >> 0) & 0xff;
      if ((regionMask & (1 << i)) == 0) { // 地区未到达
        if (xx + 8 > x1 &&
            yy + 8 > y1 &&
            xx < x1 + w &&
            yy < y1 + h) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Uses inclusive bounds on the hero's tile: x from x1 to x1 + w. A region's bit is set as it is
   * entered, so its name dialog appears only once.
   */
  private void checkRegionEnter() {
    int xx = x, yy = y;
    for (int i = 1; i < 5; i++) {
      if ((regionMask & (1 << i)) == 0) { // 地区未到达
        int x1 = (regions[i] >> 24) & 0xff;
        int y1 = (regions[i] >> 16) & 0xff;
        int w = (regions[i] >> 8) & 0xff;
        int h = (regions[i] >> 0) & 0xff;
        if (xx >= x1 && yy >= y1 && xx <= x1 + w && yy <= y1 + h) { // 进入
          game.startDialog(21); // 第n地区
          regionMask |= (1 << i);
          switch (i) {
            case 1:
              game.appendText("大沙漠");
              break;
            case 2:
              game.appendText("魔鬼森林");
              break;
            case 3:
              game.appendText("大平原");
              break;
            case 4:
              game.appendText("圣域");
              break;
          }
        }
      }
    }
  }

  /**
   * The direction keys only scroll the view. The numeric keys 2, 4, 6 and 8 (codes 50, 52, 54, 56)
   * move the path cursor and extend or trim the path, key 5 starts the walk, and key 0 toggles the
   * resource panel.
   */
  private void handleMapKey(int key) {
    switch (key) {
      case -7: // 右软键
        if (showResources) {
          showResources = false;
        }
        // Brings the view back to the hero when the hero has scrolled off screen.
        if (!game.worldRenderer.isVisible(x, y)) {
          game.worldRenderer.setOrigin(x - 4, y - 4);
        }
        break;
      case -6: // 左软键
        setState(2);
        return;
      case -4: // 方向键右
        if (canMoveTo(game.worldRenderer.originX + 1, game.worldRenderer.originY)) {
          game.worldRenderer.scrollX(1);
        }
        return;
      case -3: // 方向键左
        if (canMoveTo(game.worldRenderer.originX - 1, game.worldRenderer.originY)) {
          game.worldRenderer.scrollX(-1);
        }
        return;
      case -2: // 方向键下
        if (canMoveTo(game.worldRenderer.originX, game.worldRenderer.originY + 1)) {
          game.worldRenderer.scrollY(1);
        }
        return;
      case -1: // 方向键上
        if (canMoveTo(game.worldRenderer.originX, game.worldRenderer.originY - 1)) {
          game.worldRenderer.scrollY(-1);
        }
        return;
      case 50:
      case 52:
      case 54:
      case 56:
        // The cursor before the move is kept so that a rejected step can be rolled back.
        int xx = game.worldRenderer.cursorX;
        int yy = game.worldRenderer.cursorY;
        game.worldRenderer.onKey(key);
        // A tile already on the path cuts the path back to it, so stepping back over the path
        // shortens it.
        addPathNode(game.worldRenderer.cursorX, game.worldRenderer.cursorY);
        // More than getStat(5) + 1 entries, the start plus the maximum number of steps, is too
        // long. Adding the old cursor tile again cuts the path back to it, because that tile is
        // already on the path.
        if (pathLength > (game.playerState.getStat(5) + 1)) {
          addPathNode(xx, yy);
          game.worldRenderer.cursorX = xx; // 光标回退
          game.worldRenderer.cursorY = yy;
        }
        computePathCost();
        // A negative remainder means a tile with zero cost, an event in the middle of the path
        // that is not a dialog, or more cost than the budget allows; the same cut-back removes the
        // new node, and the second computePathCost recomputes the shorter path.
        if (remainingMoves < 0) { // 回退，当前节点无效
          addPathNode(xx, yy);
          game.worldRenderer.cursorX = xx; // 光标回退
          game.worldRenderer.cursorY = yy;
        }
        computePathCost();
        return;
      case 53: // 按键5
        // A battle event (type 7) under the cursor asks for confirmation with dialog 1 instead of
        // walking; any other event may be walked to. With no event there, a cursor on the hero's
        // own tile does nothing.
        int eventIdx = game.worldData.findEvent(game.worldRenderer.cursorX, game.worldRenderer.cursorY);
        if (eventIdx >= 0) {
          if (game.worldData.events[(eventIdx << 2) + 2] == 7) {
            game.startDialog(1); // 战斗事件，需要确认
            return;
          }
        } else {
          if (game.worldRenderer.cursorY == y &&
              game.worldRenderer.cursorX == x) {
            return;
          }
        }
        // updateMove steps to node 1 on the next update. From then on handleKey blocks map keys,
        // because pathIndex is above 0.
        pathIndex = 0; // 开始沿路径前进
        return;
      case 48: // 按键0 切换资源显示
        // showResources only controls whether paint draws the resource panel.
        showResources = !showResources;
        return;
    }
  }

  /**
   * Shrinks the path to the hero's tile, moves the cursor there and restores the full budget as
   * the remainder.
   */
  public void resetPath() {
    game.worldRenderer.cursorX = x;
    game.worldRenderer.cursorY = y;
    pathX[0] = (byte) game.worldRenderer.cursorX;
    pathY[0] = (byte) game.worldRenderer.cursorY;
    pathLength = 1;
    pathIndex = -1;
    remainingMoves = moveBudget;
  }

  /**
   * The low 6 bits of the tile index worldData.header for its movement cost; computePathCost
   * treats a cost of 0 as impassable.
   */
  private int getTileCost(int tx, int ty) {
    int t = game.worldRenderer.getTile(tx, ty) & 0x3f;
    if (t >= 0) {
      return game.worldData.header[t];
    }
    return 0;
  }

  /**
   * Adds up the cost of nodes 1 onward. An event is allowed on the final node, but on any earlier
   * node only a dialog event (type 8) lets the path pass. Example: a budget of 10 with tile costs
   * 2 and 3 leaves 5.
   */
  private void computePathCost() {
    int cost = 0;
    remainingMoves = moveBudget;
    for (int i = 1; i < pathLength; i++) {
      cost = getTileCost(pathX[i], pathY[i]);
      if (cost == 0) { // 不可进入，路径异常
        remainingMoves = -1;
        return;
      } else {
        if (i < pathLength - 1) {
          int e = game.worldData.findEvent(pathX[i], pathY[i]);
          if (e >= 0) {
            if (game.worldData.events[(e << 2) + 2] != 8) {
              remainingMoves = -1;
              return;
            }
          }
        }
      }
      remainingMoves -= cost;
    }
  }

  /**
   * When (px, py) is already on the path, the path is cut so that it ends there; otherwise the
   * tile is added at the end. Example: path A, B, C, D plus B gives A, B.
   */
  private void addPathNode(int px, int py) {
    for (int i = 0; i < pathLength; i++) {
      if (pathX[i] == px && pathY[i] == py) {
        pathLength = (byte) (i + 1);
        return;
      }
    }
    pathX[pathLength] = (byte) px;
    pathY[pathLength] = (byte) py;
    pathLength++;
  }

  /**
   * Four rows 16 pixels apart, using icon blocks 21 to 24 in resource order; drawEvents uses the
   * same blocks for pickup types 1 to 4.
   */
  private void drawResources(Graphics g) { // 显示持有资源
    int i = 0, x = 0, y = GameCanvas.screenHeight - 64;
    game.drawFrame(g, -16, y - 6, 5, 4);
    g.setColor(0);
    for (i = 0; i < 4; i++) {
      game.borderLayer.drawBlock(g, x, y, 0, 21 + i);
      g.drawString(Integer.toString(resources[i]), x + 17, y + 3, 20);
      y += 16;
    }
  }

  /**
   * Only indexes below eventCount are drawn; the entries from eventCount to totalCount are the
   * follow-up events that finishEvent looks for. Types 12 (town) and 5 (building) are always
   * drawn, since their image shows whether they are taken, while other types show only while
   * isClear holds.
   */
  private void drawEvents(Graphics g) {
    for (int i = 0; i < game.worldData.eventCount; i++) {
      byte b = game.worldData.events[(i << 2) + 2];
      if (b != 12 && b != 5) { // 类型12和5总是绘制
        if (!game.worldData.isClear(i)) {
          continue;
        }
      }
      byte y = game.worldData.events[(i << 2) + 0];
      byte x = game.worldData.events[(i << 2) + 1];
      if (!game.worldRenderer.isVisible(x, y)) {
        continue;
      }
      byte param = game.worldData.events[(i << 2) + 3];
      int drawFrame = -1;
      switch (b) {
        case 1:
          drawFrame = 21;
          break;
        case 2:
          drawFrame = 22;
          break;
        case 3:
          drawFrame = 23;
          break;
        case 4:
          drawFrame = 24;
          break;
        case 5:
          // A building shows block 18 once taken and 19 before; further down, a town shows 18 once
          // taken and 15 before.
          drawFrame = game.worldData.mineUntaken[param] == 0 ? 18 : 19;
          break;
        case 6:
          drawFrame = 20;
          break;
        case 7:
          // A battle shows its unit's sprite from tileLayer instead of a border block, so
          // drawFrame stays -1.
          int unitBlock = Hero.unitBlock(game.worldData.battleUnit[param], 0, 1);
          game.tileLayer.drawBlock(g, game.worldRenderer.toScreenX(x), game.worldRenderer.toScreenY(y), 0, unitBlock);
          break;
        case 12:
          drawFrame = game.worldData.townUntaken[param] == 0 ? 18 : 15;
      }
      if (drawFrame >= 0) {
        game.borderLayer.drawBlock(g, game.worldRenderer.toScreenX(x), game.worldRenderer.toScreenY(y), 0, drawFrame);
      }
    }
  }

  /**
   * Full-screen states draw only on demand, while the map, menu, dialog and animation states draw
   * every time.
   */
  public void paint(Graphics g) {
    int x = 0, y = 0;
    switch (state) {
      case 1: // 地图
        game.worldRenderer.drawWrapped(g);
        drawPath(g);
        y = 1;
        x = 79;
        // The movement box moves to the left edge when the cursor is in the right half of the
        // screen, so it never covers the cursor. It shows remainingMoves, which is the budget left
        // after the planned path.
        if (game.worldRenderer.cursorScreenX() >= (GameCanvas.screenWidth >> 1)) {
          x = 1;
        }
        game.drawBox(g, x, y, 47, 16, 0xffeebb, 0x775522);
        g.setColor(0x775522);
        g.drawString("体力", x + 2, y + 2, 20);
        g.drawString(Integer.toString(remainingMoves), x + (30), y + 2, 20);
        if (showResources) {
          drawResources(g);
        }
        break;
      case 2: // 菜单
        game.worldRenderer.drawWrapped(g);
        drawMenu(g);
        break;
      case 5: // 查看状态
        if (needsRedraw) {
          drawHeroInfo(g);
        }
        needsRedraw = false;
        break;
      case 6: // 兵力管理
        if (needsRedraw) {
          drawArmyList(g);
        }
        needsRedraw = false;
        break;
      case 7: // 兵种信息
        if (needsRedraw) {
          drawUnitDetail(g);
        }
        needsRedraw = false;
        break;
      case 8: // 对话
        game.worldRenderer.drawWrapped(g);
        drawPath(g);
        drawDialog(g);
        break;
      case 9: // 动画
        game.worldRenderer.drawWrapped(g);
        break;
      case 10: // 招募
        if (needsRedraw) {
          drawRecruit(g);
        }
        needsRedraw = false;
        break;
    }
    if (turnCount == 0) {
      nextTurn();
    }
  }

  /**
   * The event's param indexes the table of its type in worldData. Pickups (types 1 to 4) add their
   * amount and are flagged at once. Battles, dialogs and tile changes switch state and are flagged
   * later by finishEvent.
   */
  public void runEvent() {
    byte goods;
    byte param = game.worldData.events[(eventIndex << 2) + 3];
    switch (game.worldData.events[(eventIndex << 2) + 2]) {
      case 1: // 金币
        game.startDialog(0); // 获得
        game.appendText("金子");
        game.appendNumber(game.worldData.goldAmount[param]);
        resources[0] += game.worldData.goldAmount[param];
        game.worldData.setFlag(eventIndex);
        break;
      case 2: // 木材
        game.startDialog(0); // 获得
        game.appendText("木材");
        game.appendNumber(game.worldData.woodAmount[param]);
        resources[1] += game.worldData.woodAmount[param];
        game.worldData.setFlag(eventIndex);
        break;
      case 3: // 铁矿
        game.startDialog(0); // 获得
        game.appendText("铁矿");
        game.appendNumber(game.worldData.ironAmount[param]);
        resources[2] += game.worldData.ironAmount[param];
        game.worldData.setFlag(eventIndex);
        break;
      case 4: // 宝石
        game.startDialog(0); // 获得
        game.appendText("宝石");
        game.appendNumber(game.worldData.gemAmount[param]);
        resources[3] += game.worldData.gemAmount[param];
        game.worldData.setFlag(eventIndex);
        break;
      case 5: // 守城建筑
        // A zero in mineUntaken marks the building as already taken. Later visits do nothing
        // here, and applyTurnBonuses pays out for it every turn.
        if (game.worldData.mineUntaken[param] == 0) { // 为0表示已占领过
          break;
        }
        // First visit only: the building becomes taken, and from then on applyTurnBonuses pays its
        // resource each turn.
        game.worldData.mineUntaken[param] = 0;
        game.startDialog(14); // 每日资源
        switch (game.worldData.mineResource[param]) { // 资源类型
          case 0: // 金币
            game.appendText("金子");
            game.appendText("金子");
            break;
          case 1: // 木材
            game.appendText("木材");
            game.appendText("木头");
            break;
          case 2: // 铁矿
            game.appendText("铁");
            game.appendText("铁矿石");
            break;
          case 3: // 宝石
            game.appendText("宝石");
            game.appendText("宝石");
            break;
        }
        game.worldData.setFlag(eventIndex);
        break;
      case 6: // 获得神器
        goods = game.worldData.artifactIndex[param];
        // The names are five characters each, so item goods starts at goods * 5; for example item
        // 2 spans characters 10 to 14. A positive result from equip means the old item was
        // replaced, 0 means the new one was thrown away as outdated, and a negative result adds
        // only a blank.
        int t = game.playerState.equip(goods);
        game.startDialog(15); // 您获得了神器
        game.appendText("国王之剑 孽龙之剑 神罚之剑 神圣之杖 天雷之杖 天使之杖 天蚕之铠 龙之铠  魔王之铠 精灵之靴 闪电之靴 星云之靴 火之契约书雷之契约书水之契约书圣杯   "
            .substring(goods * 5, goods * 5 + 5));
        if (t >= 0) {
          if (t > 0) {
            game.appendText("已替换原来装备");
          } else {
            game.appendText("过时装备，已丢弃");
          }
        } else {
          game.appendText(" ");
        }
        game.worldData.setFlag(eventIndex);
        break;
      case 7: // 战斗
        // Music stops and the game moves to state 5 with the battle army chosen by param;
        // finishEvent's type 7 branch handles the result codes.
        goods = game.worldData.battleArmy[param];
        SoundPlayer.stopPlaying();
        game.setNextState(5);
        game.battleScreen.startBattle(goods);
        break;
      case 8: // 对话
        loadDialogs(game.worldData.storyGroup[param]);
        setState(8);
        break;
      case 9:
        // Values below 10 unlock the unit type with that number; larger values are paid as gold.
        // Example: 4 sets bit 4, and 50 adds 50 gold.
        if (game.worldData.unlockValue[param] < 10) {
          unlockMask |= 1 << game.worldData.unlockValue[param];
        } else {
          resources[0] += game.worldData.unlockValue[param];
        }
        finishEvent(0);
        break;
      case 10: // 动画触发
        byte x1 = game.worldData.changeX[param];
        byte y1 = game.worldData.changeY[param];
        // The view centres on the tile that will change; updateAnimation makes the change while in
        // state 9.
        game.worldRenderer.setOrigin(x1 - 4, y1 - 4);
        setState(9);
        break;
      case 12: // 为0表示购买过，购买一次后无效
        // The first visit takes the town and flags it; later visits open the unit info page, where
        // recruiting starts.
        if (game.worldData.townUntaken[param] == 0) {
          setState(7);
          return;
        }
        game.worldData.townUntaken[param] = 0;
        finishEvent(0);
        break;
    }
  }

  /**
   * For battles, 0 is a win and 1 or 2 a loss. After the event is handled, an event with an index
   * below eventCount looks for a follow-up from eventCount up to totalCount that is still clear
   * and on the hero's tile, and starts the first one found. A follow-up has an index of at least
   * eventCount, so it never chains further.
   */
  public void finishEvent(int result) {
    byte param = game.worldData.events[(eventIndex << 2) + 3];
    switch (game.worldData.events[(eventIndex << 2) + 2]) {
      case 7:
        System.out.println(result);
        game.setNextState(16);
        game.worldRenderer.setOrigin(game.worldRenderer.originX, game.worldRenderer.originY);
        switch (result) {
          case 0: // 战胜
            if (param == 45) {
              game.setNextState(18);
            }
            game.worldData.setFlag(eventIndex);
            game.tuneSound.playLooped();
            break;
          case 1: // 战败
          case 2:
            game.setNextState(19);
            break;
        }
        break;
      case 8:
        game.worldData.setFlag(eventIndex);
        setState(1);
        break;
      case 9:
        game.worldData.setFlag(eventIndex);
        break;
      case 10:
        game.worldData.setFlag(eventIndex);
        game.worldRenderer.setOrigin(x - 4, y - 4);
        setState(1);
        break;
      case 12:
        game.worldData.setFlag(eventIndex);
        break;
    }

    if (eventIndex >= game.worldData.eventCount) {
      return;
    }
    for (int i = game.worldData.eventCount; i < game.worldData.totalCount; i++) {
      if (game.worldData.isClear(i)) {
        byte y1 = game.worldData.events[(i << 2) + 0];
        byte x1 = game.worldData.events[(i << 2) + 1];
        // 触发主角所在位置的后续事件
        if (x == x1 && y == y1) {
          startEvent(i);
          return;
        }
      }
    }
  }

  /**
   * Every event passes through here, so eventIndex stays set for finishEvent and updateAnimation.
   */
  public void startEvent(int index) {
    this.eventIndex = index;
    runEvent();
  }

  /**
   * Returns true when an event was started, which tells updateMove to stop the walk.
   */
  private boolean tryEnterTile() {
    int e = game.worldData.findEvent(x, y);
    if (e >= 0) {
      startEvent(e);
      return true;
    }
    return false;
  }

  /**
   * 进入下一轮游戏
   */
  public void nextTurn() {
    // The budget is refilled before resetPath so the remainder matches it. turnCount rises before
    // growRecruits, which tests turnCount % 7 == 1, so recruits grow on turns 1, 8, 15 and so on.
    moveBudget = game.playerState.getStat(5);
    remainingMoves = moveBudget;
    resetPath();
    turnCount++;
    applyTurnBonuses();
    growRecruits(); // 招募兵力增长
    // Mana regains getStat(3) each turn, capped at getStat(0).
    game.playerState.mana += game.playerState.getStat(3);
    if (game.playerState.mana > game.playerState.getStat(0)) {
      game.playerState.mana = game.playerState.getStat(0);
    }
    game.startDialog(4); // 游戏轮
    game.appendNumber(turnCount);
  }

  /**
   * Example: two taken gold buildings, one taken wood building and three taken towns with
   * bonusGold 5 give 10 + 15 = 25 gold and 2 wood. The town loop runs over indexes below
   * sizeBase[12 - 1], and 12 is the town event type.
   */
  public void applyTurnBonuses() { // 增加守城建筑产出和城镇奖励资源
    for (int i = 0; i < game.worldData.mineUntaken.length; i++) {
      // 遍历守城建筑
      if (game.worldData.mineUntaken[i] == 0) { // 等于0表示已占领
        // Taken buildings give 5 gold per turn if they produce gold, otherwise 2 of their own
        // resource. mineResource is used directly as an index into resources, so it must be 0 to
        // 3.
        if (game.worldData.mineResource[i] == 0) { // 资源类型，0是金币
          resources[0] += 5;
        } else {
          resources[game.worldData.mineResource[i]] += 2;
        }
      }
    }
    for (int i = 0; i < game.worldData.sizeBase[12 - 1]; i++) {
      // 遍历城镇
      if (game.worldData.townUntaken[i] == 0) { // 等于0表示已购买过
        resources[0] += bonusGold;
      }
    }
  }

  /**
   * Locked types get no growth; each unlocked type gains Hero.itemGrowth[i] recruits.
   */
  public void growRecruits() {
    if (turnCount % 7 == 1) {
      for (int i = 0; i < 7; i++) {
        if ((unlockMask & (1 << i)) == 0) { // 兵种i未解锁
          continue;
        }
        recruits[i] += Hero.itemGrowth[i];
      }
    }
  }

  /**
   * Only the map, dialog and animation states change over time; the other states wait for keys.
   */
  public void update() {
    switch (state) {
      case 1:
        updateMove();
        break;
      case 8:
        updateArrow();
        break;
      case 9:
        updateAnimation();
        break;
    }
  }

  /**
   * At frame 10 the new tile is written and the view is set again on the same origin. At frame 40
   * finishEvent flags the event, recentres on the hero and returns to the map, so the change stays
   * on screen for 30 frames.
   */
  private void updateAnimation() {
    byte param = game.worldData.events[(eventIndex << 2) + 3];
    switch (game.worldData.events[(eventIndex << 2) + 2]) {
      case 10:
        animTimer++;
        if (animTimer == 10) { // 10帧时更新地图
          byte x1 = game.worldData.changeX[param];
          byte y1 = game.worldData.changeY[param];
          byte t = game.worldData.changeNewTile[param];
          game.worldRenderer.setTile(x1, y1, t);
          game.worldRenderer.setOrigin(game.worldRenderer.originX, game.worldRenderer.originY);
        }
        if (animTimer == 40) {
          finishEvent(0); // 结束本次事件
        }
        break;
    }
  }

  private int animTimer;

  /**
   * Seven items 14 pixels apart, centred with anchor 17 (HCENTER | TOP); the selected item is
   * drawn in blue.
   */
  private void drawMenu(Graphics g) {

    int y = 10;
    game.drawFrame(g, (GameCanvas.screenWidth >> 1) - 40, y - 8, 7, 5);
    for (int i = 0; i < 7; i++) {
      g.setColor(0);
      int m = i << 2;
      switch (i) { // 声音项按当前音量显示开或关
        case 5:
          if (SoundPlayer.volume == 0) {
            m = 28;
          }
          break;
      }
      if (selection == i) {
        g.setColor(0xff);
      }
      g.drawSubstring(menuLabels, m, 4, GameCanvas.screenWidth >> 1, y + 14 * i, 17);
    }
  }

  /**
   * Layout of resource /t: a byte with the group count, an unsigned short with the total number of
   * entries, then 6-byte group records (first entry byte, count byte, text offset, text length),
   * then the 2-byte entries, then UTF-8 text. Reading walks forward once, skipping to the group's
   * record, its entries and its text.
   */
  public void loadDialogs(int index) {
    DataInputStream in = null;
    try {
      in = new DataInputStream("".getClass().getResourceAsStream("/t"));
      int numEvents = in.readUnsignedByte(); // 对话组总数
      int fileLen = in.readUnsignedShort(); // 对话参数总条数
      byte[] dt;

      // Example: index 2 skips the 12 bytes of records 0 and 1.
      in.skip(index * 6);
      int b = in.readUnsignedByte();
      dialogCount = in.readByte();
      int p = in.readUnsignedShort(); // 对话内容在字符串中的偏移量
      int pl = in.readUnsignedShort(); // 对话内容总长度
      in.skip((numEvents - index - 1) * 6); // 跳过后面的对话组
      dialogTable = new byte[dialogCount * 2]; // 对话参数数据
      in.skip(b * 2); // 跳过前面的对话参数
      in.readFully(dialogTable);
      // Skips the entries after this group's, which reaches the start of the text; p then gives
      // this group's byte offset in it.
      in.skip((fileLen - b - dialogCount) * 2);
      in.skip(p);
      dt = new byte[pl];
      in.readFully(dt);
      dialog = new String(dt, 0, pl, "UTF-8");
    } catch (Exception e) {
    }
    try {
      in.close();
    } catch (Exception e) {
    }
  }

  /**
   * drawDialog uses arrowFrame >> 1, so the arrow bobs down by 0 to 3 pixels.
   */
  private void updateArrow() {
    arrowFrame++;
    arrowFrame &= 7;
  }

  /**
   * The amount is shown as four digits: zeros from "0000" fill what the number lacks, then the
   * number is drawn right-aligned (anchor 8 + 16) ending at x + 23. Example: 37 draws "00" then
   * "37". The bottom row shows each cost times the amount.
   */
  private void drawTradeTotals(Graphics g) {
    int y = 16;
    int x = 96;
    g.setColor(0x7f5c20);
    g.drawSubstring("0000", 0, 4 - Integer.toString(tradeAmount).length(), x, y, 20);
    g.drawString(Integer.toString(tradeAmount), x + 23, y, 8 + 16);
    game.borderLayer.drawBlock(g, x - 5 + (3 - digitIndex) * 6, y - 11, DirectGraphics.ROTATE_90, 28);
    game.borderLayer.drawBlock(g, x - 5 + (3 - digitIndex) * 6, y + 6, DirectGraphics.ROTATE_270, 28);
    int rowY = 99;
    int xoff = 43;
    for (int i = 0; i < 4; i++) {
      g.drawString(Integer.toString(Hero.itemCost[(selection << 2) + i] * tradeAmount), xoff, rowY, 17);
      xoff += 22;
    }
  }

  /**
   * Key 5 skips what the last paint showed, which is up to two rows of 9 characters. When charPos
   * reaches the line's length the next line starts, and after the last line finishEvent(0) flags
   * the event and returns to the map.
   */
  private void updateDialog(int key) {
    switch (key) {
      case 53: // 按键5
        offsetInString += charsPrinted;
        charPos += charsPrinted;
        if (charPos >= dialogTable[dialogIndex << 1]) { // 当前一段对话已显示完
          charPos = 0;
          dialogIndex++;
          if (dialogIndex >= dialogCount) {
            finishEvent(0); // 对话完成，继续游戏
          }
        }
        return;
    }
  }

  /**
   * The status page is drawn only when needsRedraw is set.
   */
  private void drawHeroInfo(Graphics g) {
    game.playerState.drawInfo(g, game);
    game.drawDialogButtons(g, 2, 0x7f5c20);
  }

  /**
   * Buying adds tradeAmount units to the army and takes them from the recruit pool, and takes cost
   * times amount from each resource. Selling reverses all three at full price. Either way the
   * amount resets and the unit info page returns. Example: buying 6 at 5 gold from 30 gold and 10
   * recruits leaves 0 gold and 4 recruits.
   */
  private void handleRecruitKey(int key) {
    needsRedraw = true;
    switch (key) {
      case -7: // 右软键 切换征兵/出售
        tradeMode = 1 - tradeMode;
        computeTradeMax(tradeMode == 1);
        break;
      case -6:
      case 53: // 交易
        if (tradeMode == 0) {
          game.playerState.addItemBonus(selection, tradeAmount);
          recruits[selection] -= tradeAmount;
          for (int i = 0; i < 4; i++) {
            resources[i] -= Hero.itemCost[(selection << 2) + i] * tradeAmount;
          }
        } else {
          game.playerState.addItemBonus(selection, -tradeAmount);
          recruits[selection] += tradeAmount;
          for (int i = 0; i < 4; i++) {
            resources[i] += Hero.itemCost[(selection << 2) + i] * tradeAmount;
          }
        }
        tradeAmount = 0;
        setState(7);
        break;
      case -4:
      case 54: // 方向右
        // Right moves to a lower digit place and left to a higher one, each wrapping across the
        // four places.
        digitIndex--;
        if (digitIndex < 0) {
          digitIndex = 3;
        }
        break;
      case -3:
      case 52: // 方向左
        digitIndex++;
        if (digitIndex > 3) {
          digitIndex = 0;
        }
        break;
      case -2:
      case 56: // 方向下
        switch (digitIndex) {
          case 0: // 个位
            tradeAmount--;
            break;
          case 1: // 十位
            tradeAmount -= 10;
            break;
          case 2: // 百位
            tradeAmount -= 100;
            break;
          case 3: // 千位
            tradeAmount -= 1000;
            break;
        }
        if (tradeAmount < 0) {
          tradeAmount = 0;
        }
        break;
      case -1:
      case 50: // 方向上
        switch (digitIndex) {
          case 0: // 个位
            tradeAmount++;
            break;
          case 1: // 十位
            tradeAmount += 10;
            break;
          case 2: // 百位
            tradeAmount += 100;
            break;
          case 3: // 千位
            tradeAmount += 1000;
            break;
        }
        // Example: with tradeMax 6, adding 1000 holds the amount at 6.
        if (tradeAmount > tradeMax) {
          tradeAmount = tradeMax;
        }
        break;
      default:
        needsRedraw = false;
    }
  }

  /**
   * Shares its header layout with the summary page of drawUnitDetail, and adds the trade digits
   * and totals.
   */
  private void drawRecruit(Graphics g) {
    int x = 3;
    int y = 3;
    game.drawFrame(g, 0, 0, 8, 8);
    x += 2;
    y += 2;
    g.setColor(0x7f5c20);

    int m = Hero.unitBlock(selection, 0, 0);
    game.tileLayer.drawBlock(g, x + 15, y, 0, m);
    g.drawString("现有:", 5, 24, 20);
    int c = game.playerState.sumItemBonus(selection);
    if (c < 0) {
      c = 0;
    }
    g.drawString(Integer.toString(c), 15, 37, 20);
    g.drawString("新兵:", 54, 37, 20);
    g.drawString(Integer.toString(recruits[selection]), 84, 37, 20);
    int xOff = 43;
    for (int i = 0; i < 4; i++) { // 头部资源图标与数量
      game.borderLayer.drawBlock(g, xOff - 8, 53, 0, 21 + i);
      g.drawString(Integer.toString(Hero.itemCost[(selection << 2) + i]), xOff, 71, 17);
      g.drawString(Integer.toString(resources[i]), xOff, 71 + 14, 17);
      xOff += 22;
    }

    // 显示左侧文字----
    x = 5;
    y = 69;
    g.drawString("价格", x, y, 20);
    g.drawString("持有", x, y + 14, 20);
    if (tradeMode == 0) {
      g.drawString("花费", x, y + 28, 20);
    } else {
      g.drawString("获得", x, y + 28, 20);
    }
    xOff = 43;
    y = 71;

    if (tradeMode == 0) {
      g.drawString("征兵数:", 54, 15, 20);
    } else {
      g.drawString("出售数:", 54, 15, 20);
    }
    drawTradeTotals(g);

    game.drawDialogButtons(g, 5 + tradeMode, 0x7f5c20);
    game.drawConfirmButton(g, 1, 0x7f5c20);
  }

  /**
   * The speaker name is four characters taken at index times 4 from a fixed name list. The current
   * line is shown in up to two rows of 9 characters starting at offsetInString, and charsPrinted
   * records how many for updateDialog. Example: a 20-character line at charPos 0 draws 9 + 9
   * characters; the next press moves to charPos 18, which draws 2.
   */
  private void drawDialog(Graphics g) {
    int lx = 4;
    int ly = GameCanvas.screenHeight - 42;
    game.drawFrame(g, 0, ly, 3, GameCanvas.screenWidth >> 4);
    int x, y;
    x = 1;
    y = (ly) - 7;
    g.setColor(0x3b3a39);
    g.fillRect(x, y, 60, 16);
    g.setColor(0xababab);
    g.drawRoundRect(x, y, 60 - 1, 16 - 1, 2, 2);
    g.setColor(0xFFFFFF);
    g.drawSubstring("副官  罗兰  奥顿  圣.雷蒙任务  提示  加伦  星仔  乔居士 老僧  ",
        dialogTable[(dialogIndex << 1) + 1] * 4, 4, x + 3, y + 2, 20);
    g.setColor(0x444444);
    byte l = dialogTable[(dialogIndex << 1)];
    charsPrinted = 0;
    int n = 9;
    if (l - charPos < 9) {
      n = l - charPos;
    }
    charsPrinted += n;
    g.drawSubstring(dialog, offsetInString, n, lx + 2, ly + 10, 20);
    int nextOffset = offsetInString + n;
    int nextPos = charPos + n;
    n = 9;
    if (l - nextPos < 9) {
      n = l - nextPos;
    }
    if (n > 0) {
      charsPrinted += n;
      g.drawSubstring(dialog, nextOffset, n, lx + 2, ly + 10 + 14, 20);
    }

    game.borderLayer.drawBlock(g, (GameCanvas.screenWidth >> 1) - 8, GameCanvas.screenHeight - 12 + (arrowFrame >> 1), DirectGraphics.ROTATE_270, 28);

  }

  /**
   * The army has five slots, and a type below 31 marks an occupied slot. A merge picks a source
   * slot, then a target that must be empty or hold the same type, then splits the units between
   * the two; cancelling a split keeps the old counts and calls clampStats.
   */
  private void handleArmyKey(int key) {
    needsRedraw = true;
    switch (key) {
      case -7: // 右软键
        switch (subMode) {
          case 0:
            setState(1);
            break;
          case 1:
            subMode = 0;
            break;
          case 2:
            subMode = 0;
            game.playerState.clampStats();
            break;
        }
        break;
      case -6: // 左软键 选择
        switch (subMode) {
          case 0:
            if (game.playerState.itemTypes[selection] < 31) {
              subMode = 1;
              armyFrom = selection;
            }
            break;
          case 1:
            if (selection == armyFrom) { // 不能和自己交换
              return;
            }
            if (game.playerState.itemTypes[selection] < 31 &&
                game.playerState.itemTypes[selection] !=
                    game.playerState.itemTypes[armyFrom]) { // 只有空位置和相同兵才可以交换
              game.startDialog(5); // 不能合流
              return;
            }
            armyTo = selection;
            subMode = 2;
            // The target slot takes the source's type before the split, so an empty target becomes
            // the same unit.
            game.playerState.itemTypes[armyTo] = game.playerState.itemTypes[armyFrom];
            selectedValue = game.playerState.itemValues[armyFrom];
            targetValue = game.playerState.itemValues[armyTo];
            break;
          case 2:
            game.playerState.itemValues[armyFrom] = (short) selectedValue;
            game.playerState.itemValues[armyTo] = (short) targetValue;
            game.playerState.clampStats();
            subMode = 0;
            break;
        }
        break;
      case -4:
      case 54: // 方向右
        // Moves one unit from the source to the target; left does the reverse. Example: 10 and 0
        // become 9 and 1.
        if (selectedValue > 0) {
          selectedValue--;
          targetValue++;
        }
        break;
      case -3:
      case 52: // 方向左
        if (targetValue > 0) {
          selectedValue++;
          targetValue--;
        }
        break;
      case -2:
      case 56: // 方向下
        // Up and down are ignored during a split so the chosen pair cannot change.
        if (subMode < 2) {
          selection++;
          if (selection >= 5) {
            selection = 0;
          }
        }
        break;
      case -1:
      case 50: // 方向上
        if (subMode < 2) {
          selection--;
          if (selection < 0) {
            selection = 4;
          }
        }
        break;
      default:
        needsRedraw = false;
        break;
    }
  }

  /**
   * Rows are 18 pixels high; in subMode 1 a green bar marks the source slot. The split view shows
   * the unit twice, mirrored, with the two working counts.
   */
  private void drawArmyList(Graphics g) {
    int x = 3;
    int y = 3;
    game.drawFrame(g, 0, 0, 8, 8);

    if (subMode < 2) { // 兵力列表
      g.setColor(0x7f5c20);
      g.drawLine(52, y << 1, 52, GameCanvas.screenHeight - (y << 2));
      x += 2;
      y += 2;
      g.setColor(0xdba369);
      g.fillRect(x - 1, y + (18 * selection), 47, 18);
      if (subMode == 1) {
        g.setColor(0x128621);
        g.fillRect(x - 1, y + 18 * armyFrom, 47, 18);
        g.setColor(0xdba369);
      }
      g.setColor(0x7f5c20);
      for (int i = 0; i < 5; i++) {
        if (game.playerState.itemTypes[i] < 31) {
          g.drawString(Integer.toString(game.playerState.itemValues[i]), x + 20, y + 6, 20);
          int m = Hero.unitBlock(game.playerState.itemTypes[i], 0, 0);
          game.tileLayer.drawBlock(g, x, y, 0, m); // 绘制
        }
        y += 18;
      }

      if (game.playerState.itemTypes[selection] < 31) {
        Hero.drawItemInfo(g, game.borderLayer, 52 + 2, 1 + 4, game.playerState.itemTypes[selection]);
      }

    } else { // 两个兵的数量对比
      int xoff = 10;
      int m = Hero.unitBlock(game.playerState.itemTypes[armyFrom], 0, 0);
      int rowY = 40;
      game.tileLayer.drawBlock(g, xoff, rowY, 0, m);
      game.tileLayer.drawBlock(g, GameCanvas.screenWidth - xoff - (8 << 1), rowY, DirectGraphics.FLIP_HORIZONTAL, m);
      g.setColor(0x7f5c20);
      g.drawString(Integer.toString(selectedValue), xoff + 20, rowY + 4, 20);
      g.drawString(Integer.toString(targetValue), GameCanvas.screenWidth - xoff - 20, rowY + 4, 16 + 8);
      game.borderLayer.drawBlock(g, xoff + 40, rowY, DirectGraphics.FLIP_HORIZONTAL, 28);
      game.borderLayer.drawBlock(g, GameCanvas.screenWidth - xoff - 40 - (8 << 1), rowY, 0, 28);
    }
    switch (subMode) {
      case 0:
        game.drawDialogButtons(g, 2, 0x7f5c20);
        game.drawConfirmButton(g, 4, 0x7f5c20);
        break;
      case 1:
        game.drawDialogButtons(g, 1, 0x7f5c20);
        g.drawString("选择合流对象", x, GameCanvas.screenHeight - 14, 20);
        break;
      case 2:
        game.drawDialogButtons(g, 1, 0x7f5c20);
        game.drawConfirmButton(g, 1, 0x7f5c20);
    }
  }

  /**
   * The unit name list has four characters per name, taken at selection << 2; key 0 switches
   * between this summary and the stat page.
   */
  private void drawUnitDetail(Graphics g) {
    int x = 3;
    int y = 3;
    game.drawFrame(g, 0, 0, 8, 8);
    x += 2;
    y += 2;
    g.setColor(0x7f5c20);
    int m = Hero.unitBlock(selection, 0, 0);
    game.tileLayer.drawBlock(g, x + 15, y, 0, m); // 绘制兵种图像
    game.borderLayer.drawBlock(g, x, y, DirectGraphics.FLIP_HORIZONTAL, 28); // 左箭头
    game.borderLayer.drawBlock(g, x + 30, y, 0, 28); // 右箭头
    if (showDetail) { // 显示兵种详细属性数据
      g.setColor(0x7f5c20);
      g.drawLine(52, y << 1, 52, GameCanvas.screenHeight - (y << 2));
      Hero.drawItemInfo(g, game.borderLayer, 52 + 2, 1 + 4, selection);
    } else { // 显示兵种状态、价格...等信息
      g.drawString("现有:", 5, 24, 20);
      int c = game.playerState.sumItemBonus(selection);
      if (c < 0) {
        c = 0;
      }
      g.drawString(Integer.toString(c), 15, 37, 20);
      g.drawString("新兵:", 54, 37, 20);
      g.drawString(Integer.toString(recruits[selection]), 84, 37, 20);
      int xOff = 43;
      for (int i = 0; i < 4; i++) { // 头部资源图标与数量
        game.borderLayer.drawBlock(g, xOff - 8, 53, 0, 21 + i);
        g.drawString(Integer.toString(Hero.itemCost[(selection << 2) + i]), xOff, 71, 17);
        g.drawString(Integer.toString(resources[i]), xOff, 71 + 14, 17);
        xOff += 22;
      }

      // 显示左侧文字----
      x = 5;
      y = 69;
      g.drawString("价格", x, y, 20);
      g.drawString("持有", x, y + 14, 20);
      g.drawString("按0察看兵种性能", x, y + 28, 20);
      xOff = 43;
      y = 71;

      g.drawSubstring("步兵  长枪兵 弓箭手 剑士  祭司  骑士  天使  盗贼  树人  矮人  蛇妖  龙   地狱犬 牛头人 半人马 ",
          selection << 2, 4, 54, 15, 20);
      game.drawDialogButtons(g, 4, 0x7f5c20);
      game.drawConfirmButton(g, 3, 0x7f5c20);
    }

  }

  /**
   * Confirming opens the recruit page only when sumItemBonus for the unit is not negative. The
   * skip loops end only if at least one of bits 0 to 6 of unlockMask is set.
   */
  private void handleUnitKey(int key) {
    needsRedraw = true;
    switch (key) {
      case -7: // 右软键
        setState(1);
        break;
      case -6:
      case 53:
        if (game.playerState.sumItemBonus(selection) < 0) {
          return;
        }
        setState(10);
        return;
      case -4:
      case 54: // 方向右
        selection++;
        if (selection >= 7) {
          selection = 0;
        }
        while (true) { // 跳过未解锁的兵种
          if ((unlockMask & (1 << selection)) == 0) {
            selection++;
            if (selection >= 7) {
              selection = 0;
            }
          } else {
            break;
          }
        }
        break;
      case -3:
      case 52: // 方向左
        selection--;
        if (selection < 0) {
          selection = 6;
        }
        while (true) { // 跳过未解锁的兵种
          if ((unlockMask & (1 << (selection))) == 0) {
            selection--;
            if (selection < 0) {
              selection = 6;
            }
          } else {
            break;
          }
        }
        break;
      case 48: // 按键0 切换详细属性
        showDetail = !showDetail;
        break;
      default:
        needsRedraw = false;
    }
  }

  /**
   * Ending the turn returns to the map and then calls nextTurn. Saving shows dialog 11 when
   * game.app.readByte gives a positive value, and otherwise saves and shows dialog 12. The sound
   * item switches between 0 and defaultVolume and starts or stops the music to match.
   */
  private void handleMenuKey(int key) {
    switch (key) {
      case -7: // 右软键
        setState(1);
        break;
      case -6: // 左软键
      case 53: // 按键5
        switch (selection) {
          case 0: // 继续游戏
            setState(1);
            break;
          case 1: // 行动结束
            setState(1);
            nextTurn();
            break;
          case 2: // 查看状态
            setState(5);
            break;
          case 3: // 查看兵力
            setState(6);
            break;
          case 4: // 存储进度
            if (game.app.readByte(0x10010000) > 0) {
              game.startDialog(11);
              return;
            }
            game.saveGame();
            game.startDialog(12);
            break;
          case 5: // 声音开关
            if (SoundPlayer.volume != 0) {
              SoundPlayer.volume = 0; // 设置音量
            } else {
              SoundPlayer.volume = SoundPlayer.defaultVolume;
            }
            if (SoundPlayer.volume == 0) {
              SoundPlayer.stopPlaying(); // 停止播放
            } else {
              game.tuneSound.playLooped();
            }
            break;
          case 6: // 退出游戏
            setState(1);
            game.startDialog(6);
            break;
        }
        break;
      case -2:
      case 56: // 方向下
        selection++;
        if (selection > 6) {
          selection = 0;
        }
        break;
      case -1:
      case 50: // 方向上
        selection--;
        if (selection < 0) {
          selection = 6;
        }
        break;
    }
  }
}
