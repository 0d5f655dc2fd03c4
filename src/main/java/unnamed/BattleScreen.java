/*
 * Runs one turn-based battle on an 8x8 board between five player slots and five enemy slots, held
 * as unit indices 0-4 and 5-9 in grid, cellCols and cellRows. A host calls startBattle once, then
 * update every frame, handleKey for input and paint for drawing; the integer state selects what
 * each of these does (0 select, 1 command menu, 2 move, 3 pick attack target, 4 damage shown, 5
 * spell, 6 unit info, 7 status menu). The player drives these states through the key handlers,
 * while on the enemy turn update chains findTarget, startEnemyMove, finishMove, advancePath and
 * nextUnit without key input. Move and attack ranges are 64-bit masks with bit (row<<3)+col,
 * shared by the movement, targeting and range-painting code.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

// 战斗界面
public class BattleScreen {
	/**
	 * Selects the behaviour of update, handleKey and paint; it is only assigned in setState, which
	 * also resets menuCursor and the timer lastTime.
	 */
	public int state = 0;
	// 地图选择指针
	public MapView cursor;
	
	/**
	 * 64 cells, index (row<<3)+col, each holding a unit index 0-9 or EMPTY_CELL. Tests such as
	 * grid[cell] < playerCount pick out player units because EMPTY_CELL (31) is above every unit
	 * index.
	 */
	public byte[] grid; 
	/**
	 * Both armies come from the game in the constructor; each holds per-slot type (itemTypes),
	 * member count (itemValues) and the HP of the front member (itemBase), indexed 0-4.
	 */
	private Hero playerArmy; 
	private Hero enemyArmy; 
	
	// 单位指令菜单选择序号
	private int menuIndex;
	
	// 单位指令字符串
	private String menuLabels="移动攻击防御待机";
	// 状态菜单选择序号
	private int menuCursor;
	// 状态菜单字符串
	private String commandLabels="回合结束释放魔法英雄状态音效 开震动 开投降退出音效 关震动 关";
	// 状态菜单显示方式（菜单、魔法、英雄状态）
	private int screenMode = 0;
 
	// 魔法名称字符串
	private String spellLabels="烈火冰柱闪电暴炎寒冰霹雳火龙冰雹雷暴";
	// 移动标志
	private boolean moved = false;
	// 移动范围标志位图
	public long reachMask;
	// 选择的单位（移动开始使用）
	private int selectedIndex;
	/**
	 * Board cell the moving unit starts from; both the player's move and the enemy path search
	 * begin here.
	 */
	private int moveFromX;
	private int moveFromY;
	// 敌方移动目标点坐标
	private int cursorX;
	private int cursorY;
	// 移动路径坐标
	private int[] pathX;
	private int[] pathY;
	// 移动路径长度
	private int pathLength;
	// 当前所在路径坐标下标
	private int pathIndex;
	// 最大移动范围
	private int moveCost;
	// 已移动过，指令菜单只剩攻击和待机
	private boolean pathMode = false;
	// 已搜索到终点
	private boolean targetReached = false;
	// 攻击范围标志位图
	public long attackMask;
	// 攻击方单位序号
	private int attacker;
	// 被攻击单位序号
	private int defender;
	// 伤害数字显示坐标
	private int labelX;
	private int labelY;
	// 伤害值
	private int damage = 0;
	// 魔法阶段（选择、飞行、命中、结果）
	private int phase = 0;
	// 本回合已释放魔法
	private boolean spellCast;
	// 魔法弹当前坐标
	private int[] spellX;
	private int[] spellY;
	// 魔法弹起点坐标
	private int[] spellStartX;
	private int[] spellStartY;
	// 魔法完成标志（各元素完成为1）
	public int arrivedMask = 0;
	/**
	 * Chosen spell, 0-8, laid out three per row in the spell menu; it indexes the cost, damage and
	 * sprite tables.
	 */
	private int spellIndex = 0;
	/**
	 * Divisor for normal-attack damage against each unit: 1 by default, 2 after the Defend
	 * command, so 21 damage becomes 10. It stays 2 until initGrid sets it back at the next battle.
	 */
	private byte[] cellFlags;
	/**
	 * Unit index shown by the info screen, state 6.
	 */
	private int infoUnit;
	/**
	 * True on the player's turn. handleKeyMain, handleKeyTarget, handleKeyAttack and
	 * handleKeyMagic ignore keys while it is false, and several calculations choose the army sides
	 * by it.
	 */
	private boolean myTurn = true;
	/**
	 * One bit per player unit index that can no longer be commanded this turn: empty slots and
	 * units that attacked, defended or waited. It is rebuilt from empty slots alone when the
	 * player's turn ends.
	 */
	private int unavailableMask;
	/**
	 * One bit per unit index. It is set for the attacker while the damage number shows in state 4
	 * and cleared when that state ends. paintUnits passes the bit to Hero.unitBlock.
	 */
	private int usedMask;
	/**
	 * Counts update calls; its low bits pace path steps, blinking outlines and the spell sprite
	 * frame.
	 */
	private long frameCounter = 0;
	/**
	 * Time of the last setState or spell phase change; update measures its 200 ms and 600 ms waits
	 * from it.
	 */
	private long lastTime = 0;
	private long now = 0;
	// 敌方当前行动单位序号
	private int cursorIndex;
	// 是否需要为敌方单位寻找目标
	private boolean needsPath = true;
	/**
	 * Lets update call finishMove only once per enemy move in state 2; startMove sets it back to
	 * true.
	 */
	private boolean needsAttack = true;
	/**
	 * Fixed at 5 by startBattle. Player indices are below it and enemy indices run from it to
	 * playerCount + enemyCount - 1; initGrid and resetState rely on the sum being 10.
	 */
	public int playerCount = 5;
	public int enemyCount = 5;
	/**
	 * Experience granted on victory: the sum over enemy slots of Hero.itemPrice for the slot's
	 * type times its member count, set in startBattle.
	 */
	public int rewardExp;
	// 各个单位的X坐标和Y坐标
	public byte[] cellCols;
	/**
	 * Board position of each unit index 0-9. It is kept after a unit is removed, so readers check
	 * unitAt first.
	 */
	public byte[] cellRows;
	public GameScreen game;
	
	/**
	 * Marks both an empty board cell and an empty army slot; its value 31 is larger than every
	 * unit index.
	 */
	private static int EMPTY_CELL = 0x1f;
	
	/**
	 * Shares the two Hero objects with the game and builds an 8x8 MapView over the game's map
	 * layer; the arrays sized by unit count are only made later in startBattle.
	 */
	public BattleScreen(GameScreen game) {
		this.game = game;
		this.playerArmy = this.game.playerState;
		this.enemyArmy = this.game.enemyState;
		this.cursor = new MapView(this.game.mapLayer, 8, 8);
		this.grid = new byte[64];
	}

	// 初始化
	public void startBattle(int army) {

		// Both counts are reset before the per-unit arrays are sized. startBattle must run before
		// update or paint, which index these arrays.
		this.playerCount = 5;
		this.enemyCount = 5;

		this.cellCols = new byte[this.playerCount + this.enemyCount];
		this.cellRows = new byte[this.playerCount + this.enemyCount];
		this.cellFlags = new byte[this.playerCount + this.enemyCount];

		this.usedMask = 0;
		// every battle starts on the player's turn, with no experience counted yet
		this.myTurn = true;
		this.rewardExp = 0;

		// The enemy army is loaded before initGrid because placement reads enemyArmy.itemTypes.
		this.enemyArmy.load(army);
		this.initGrid();

		for (int i = 0; i < this.playerCount; ++i) {
			if (this.playerArmy.itemTypes[i] != EMPTY_CELL) {
				// Every player stack begins with its front member at full HP, so itemBase takes
				// the type's Hero.itemHp.
				this.playerArmy.itemBase[i] = Hero.itemHp[playerArmy.itemTypes[i]];
			} else {
				this.playerArmy.itemBase[i] = 0;
				this.playerArmy.itemValues[i] = 0;
			}
 			
			// unitAt(i + playerCount) is enemy slot i, so each live enemy adds price times count;
			// for example price 10 with 4 members adds 40.
			if (this.unitAt(i + this.playerCount) != EMPTY_CELL) {
				this.rewardExp += Hero.itemPrice[this
						.unitAt(i + this.playerCount)] * this.enemyArmy.itemValues[i];
			}
		}

		// setState(0) with myTurn true also puts the cursor on the first usable player unit.
		this.setState(0);
	}

	// 初始化拥有的部队和地图格子情况
	public void initGrid() {
		// Movement and range code in this class read only grid, never these tiles.
		for (int row = 0; row < 8; ++row) {
			for (int col = 0; col < 8; ++col) {
				if (Math.abs(GameScreen.randomInt(0, 6)) < 5) {
					this.cursor.tiles[(row << 3) + col] = 1;
				} else {
					this.cursor.tiles[(row << 3) + col] = 47;
				}
			}
		}

		// resetState clears ranges and paths left over from a previous battle before units are
		// placed.
		this.resetState();
		this.cursor.setOrigin(0, 0);

		// 所有单位防御系数设为1
		for (int i = 0; i < this.playerCount + this.enemyCount; ++i) {
			this.cellFlags[i] = 1;
		}

		this.unavailableMask = 0;

		// 空位的己方单位标记为不可用
		for (int i = 0; i < this.playerCount; ++i) {
			if (this.playerArmy.itemTypes[i] == EMPTY_CELL) {
				this.unavailableMask |= 1 << i;
			}
		}

		// 随机列：己方在0~2列，敌方在6~7列
		byte value;
		// Each loop keeps drawing until the column falls in its side's band (at most 2 for
		// players, at least 6 for enemies). The bands never overlap, so units that share a row
		// cannot land on the same cell.
		for (int i = 0; i < this.playerCount + this.enemyCount; ++i) {
			if (i < this.playerCount) {
				for (value = 4; value > 2; value = (byte) GameScreen
						.randomInt(0, 7)) {
				}
			} else {
				for (value = 3; value < 6; value = (byte) GameScreen
						.randomInt(0, 7)) {
				}
			}

			this.cellCols[i] = value;
		}

		// Both sides use rows 0, 2, 4, 5 and 7 by slot, which fixes the layout to ten units.
		this.cellRows[0] = 0;
		this.cellRows[1] = 2;
		this.cellRows[2] = 4;
		this.cellRows[3] = 5;
		this.cellRows[4] = 7;
		this.cellRows[5] = 0;
		this.cellRows[6] = 2;
		this.cellRows[7] = 4;
		this.cellRows[8] = 5;
		this.cellRows[9] = 7;

		// 清空格子
		for (int row = 0; row < 8; ++row) {
			for (int col = 0; col < 8; ++col) {
				this.grid[(row << 3) + col] = (byte) EMPTY_CELL;
			}
		}

		// Empty slots still get coordinates but are not written to grid, so they occupy no cell.
		for (value = 0; value < this.playerCount; ++value) {
			if (this.playerArmy.itemTypes[value] != EMPTY_CELL) {
				this.grid[(this.cellRows[value] << 3)
						+ this.cellCols[value]] = value;
			}
		}

		for (int i = 0; i < this.enemyCount; ++i) {
			if (this.enemyArmy.itemTypes[i] != EMPTY_CELL) {
				this.grid[(this.cellRows[i + this.playerCount] << 3)
						+ this.cellCols[i + this.playerCount]] = (byte) (i + this.playerCount);
			}
		}

	}

	/**
	 * Clears per-action state at battle start and at each side switch. Clearing spellCast here
	 * ends the one-spell-per-turn limit.
	 */
	public void resetState() {
		this.reachMask = 0;
		this.attackMask = 0;
		this.spellCast = false;
		this.attacker = 0;
		this.defender = 0;
		this.selectedIndex = 0;
		// 敌方从第一个单位开始行动
		this.cursorIndex = 5;
		this.moveFromX = 0;
		this.moveFromY = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.pathX = null;
		this.pathY = null;
		this.pathLength = 0;
		this.pathIndex = 0;
		this.moveCost = 0;
		this.pathMode = false;
		this.targetReached = false;
		this.needsPath = true;
		this.needsAttack = true;
		this.phase = 0;
		this.arrivedMask = 0;
	}

	// 切换行动方
	public void switchSide() {
		this.spellCast = false;
		this.resetState();
		// When the player's turn ends, unavailableMask is rebuilt from empty slots only and
		// cursorIndex moves to the first live enemy, so the enemy turn starts on a unit that
		// exists. When the enemy turn ends, only the side flag flips.
		if (this.myTurn) {
			this.unavailableMask = 0;

			for (int i = 0; i < this.playerCount; ++i) {
				if (this.playerArmy.itemTypes[i] == EMPTY_CELL) {
					this.unavailableMask |= 1 << i;
				}
			}

			for (int i = this.cursorIndex; i < this.playerCount
					+ this.enemyCount; ++i) {
				if (this.unitAt(i) != EMPTY_CELL) {
					this.cursorIndex = i;
					break;
				}
			}
		}

		this.myTurn = !this.myTurn;
		this.setState(0);
	}

	// 获取某序号单位的兵种
	public int unitAt(int index) {
		// Maps index 0-4 to player slots and 5-9 to enemy slot index - playerCount; a dead or
		// empty slot yields EMPTY_CELL.
		return index < this.playerCount ? this.playerArmy.itemTypes[index]
				: this.enemyArmy.itemTypes[index - this.playerCount];
	}

	public void setState(int newState) {
		this.state = newState;
		this.menuCursor = 0;
		// lastTime restarts here, so each state's timed wait in update counts from entry.
		this.lastTime = System.currentTimeMillis();
		switch (newState) {
		case 0:
			if (this.myTurn) {
				// On the player's turn, entering state 0 moves the cursor to the first commandable
				// unit; clearing pathMode gives the next command menu all four entries.
				this.moveCursorToUnit();
			}
			this.pathMode = false;
			break;
		case 1:
			this.menuIndex = 0;
			break;
		case 4:
			// The attacker's used bit selects a different sprite while
			// the damage number shows.
			this.usedMask |= 1 << this.attacker;
			this.attackMask = 0;
			break;
		case 5:
			this.arrivedMask = 0;
			this.phase = 0;
			break;
		case 7:
			this.screenMode = 0;
			this.spellIndex = 0;
		}
	}

	// 敌方当前单位开始移动
	public void startEnemyMove() {
		// Floods the reach mask from the enemy's cell with its move range and enters state 2 with
		// moved false; update then waits 200 ms before finishMove picks the goal. An empty slot
		// leaves the state unchanged.
		if (this.enemyArmy.itemTypes[this.cursorIndex
				- this.playerCount] != EMPTY_CELL) {
			int range = Hero.itemMoveRange[this.unitAt(this.cursorIndex)];
			this.moveFromX = this.cellCols[this.cursorIndex];
			this.moveFromY = this.cellRows[this.cursorIndex];
			this.floodFill(this.moveFromX, this.moveFromY, range);
			this.setState(2);
			this.moved = false;
		}
	}

	// 敌方单位向离第一个己方单位最近的可达格子移动
	public void finishMove() {
		// Heads for the lowest-index live player unit. cursorX and cursorY end on the reachable
		// cell nearest to it, which can be the mover's own cell, giving a one-cell path and no
		// movement.
		for (int i = 0; i < this.playerCount; ++i) {
			if (this.unitAt(i) != EMPTY_CELL) {
				this.findNearestReach(i);
				break;
			}
		}
		startMove(moveFromX, moveFromY, cursorX, cursorY, cursorIndex);
	}

	public void setupSpellTargets() {
		this.spellX = new int[3];
		this.spellY = new int[3];
		this.spellStartX = new int[3];
		this.spellStartY = new int[3];
		// On the player's turn each of three missiles gets a random start cell at least 4 columns
		// and 4 rows away from the defender, stored in pixels (cell times 16); phase 1 then starts
		// the flight.
		if (this.myTurn) {
			byte col = this.cellCols[this.defender];
			byte row = this.cellRows[this.defender];
			int count = 0;
			while (count < 3) {
				int x = GameScreen.randomInt(0, 7);
				int y = GameScreen.randomInt(0, 7);
				if (this.isFarEnough(col, row, x, y)) {
					this.spellX[count] = x << 4;
					this.spellY[count] = y << 4;
					this.spellStartX[count] = x << 4;
					this.spellStartY[count] = y << 4;
					++count;
				}
			}
		}

		this.phase = 1;
	}

	// 某个魔法弹到达目标，全部到达后进入命中阶段
	public void markDone(int index) {
		// Bits 0-2 record which of the three missiles has landed, and 7 means all of them; landing
		// order 2, 0, 1 gives masks 4, 5, 7. lastTime restarts so the hit frame shows for 600 ms.
		this.arrivedMask |= 1 << index;
		if (this.arrivedMask == 7) {
			this.phase = 2;
			this.lastTime = System.currentTimeMillis();
		}
	}

	public void findTarget() {
		byte col = this.cellCols[this.cursorIndex];
		byte row = this.cellRows[this.cursorIndex];
		// 攻击距离
		byte range = Hero.itemRange[this.unitAt(this.cursorIndex)];
		int cell = 0;
		int y = 0;

		// Scans rows top to bottom and attacks the first player unit within Manhattan range; empty
		// cells never match because EMPTY_CELL is above every player index.
		while (y < 8) {
			for (int x = 0; x < 8; ++x) {
				if (this.distance(col, row, x, y) <= range) {
					cell = (y << 3) + x;
					// 攻击范围内有己方单位则攻击
					if (this.grid[cell] < this.playerCount) {
						this.attacker = this.cursorIndex;
						this.defender = this.grid[cell];
						this.attack();
						this.setState(4);
						return;
					}
				}
			}

			++y;
		}

		// 未找到目标：未移动则先移动，已移动则轮到下一个单位
		if (pathMode == false) {
			this.startEnemyMove();
			return;
		} else {
			this.nextUnit();
		}
	}

	// 查找下一个兵
	public void nextUnit() {
		// On the enemy turn isTurnOver checks whether any player unit is left and opens the defeat
		// dialog if not, which stops the sequence here.
		if (this.isTurnOver()) {
			return;
		}

		// After the last index the turn passes. Otherwise the search resumes after the current
		// unit, skips empty slots and sets needsPath so the next update starts that unit's search.
		if (this.cursorIndex == this.playerCount + this.enemyCount - 1) {
			this.switchSide();
			return;
		}
		this.cursorIndex += 1;
		for (int i = this.cursorIndex; i < this.playerCount
				+ this.enemyCount; ++i) {
			if (this.unitAt(i) != EMPTY_CELL) {
				this.cursorIndex = i;
				this.needsPath = true;
				this.setState(0);
				return;
			}
		}
		this.switchSide();
	}

	/**
	 * Checks only the side being attacked: enemies on the player's turn, player units on the enemy
	 * turn. On a player win it adds rewardExp as experience and opens dialog 9, or dialog 8 with
	 * the old and new level when levels were gained. Each call on a won battle adds the experience
	 * again.
	 */
	public boolean isTurnOver() {
		if (this.myTurn) {
			for (int i = this.playerCount; i < this.playerCount
					+ this.enemyCount; ++i) {
				if (this.unitAt(i) != EMPTY_CELL) {
					return false;
				}
			}

			this.playerArmy.addExp(this.rewardExp);
			if (this.playerArmy.levelGain == 0) {
				this.game.startDialog(9);
				this.game.appendNumber(this.rewardExp);
			} else {
				this.game.startDialog(8);
				this.game.appendNumber(this.rewardExp);
				this.game
						.appendNumber(this.playerArmy.level - this.playerArmy.levelGain);
				this.game.appendNumber(this.playerArmy.level);
			}

			return true;
		} else {
			for (int i = 0; i < this.playerCount; ++i) {
				if (this.unitAt(i) != EMPTY_CELL) {
					return false;
				}
			}

			this.game.startDialog(7);
			return true;
		}
	}

	// 在移动范围内找离指定单位最近的格子，存入 cursorX 和 cursorY
	public void findNearestReach(int unit) {
		byte col = cellCols[unit];
		byte row = cellRows[unit];
		// 20 exceeds the largest Manhattan distance on the board (14), so any reachable cell
		// replaces it; the strict < keeps the first cell in row order on ties.
		int best = 20;
		int y = 0;

		while (y < 8) {
			for (int x = 0; x < 8; ++x) {
				if ((this.reachMask & 1L << (y << 3) + x) != 0L) {
					int dist = this.distance(x, y, col, row);
					if (dist < best) {
						best = dist;
						this.cursorX = x;
						this.cursorY = y;
					}
				}
			}
			++y;
		}
		// 距离为0时改取相邻的可达格子
		if (best == 0) {
			// Neighbours are tried up, down, left, right, and only those in reachMask count; if
			// none is, the cursor stays on the distance-0 cell.
			if (this.cursorY > 0
					&& (this.reachMask & 1L << (this.cursorY - 1 << 3)
							+ this.cursorX) != 0L) {
				--this.cursorY;
				return;
			}

			if (this.cursorY < 7
					&& (this.reachMask & 1L << (this.cursorY + 1 << 3)
							+ this.cursorX) != 0L) {
				++this.cursorY;
				return;
			}
			
			if (this.cursorX > 0
					&& (this.reachMask & 1L << (this.cursorY << 3)
							+ this.cursorX - 1) != 0L) {
				--this.cursorX;
				return;
			}
			
			if (this.cursorX < 7
					&& (this.reachMask & 1L << (this.cursorY << 3)
							+ this.cursorX + 1) != 0L) {
				++this.cursorX;
				return;
			}
 
		}

	}

	// 开始移动，计算到目标点的路径
	public void startMove(int fromX, int fromY, int toX, int toY, int unit) {
		// 最大移动范围
		this.moveCost = Hero.itemMoveRange[this.unitAt(unit)];
		// The path holds at most moveCost + 1 cells, one for each step counted from the start
		// cell.
		this.pathX = new int[this.moveCost + 1];
		this.pathY = new int[this.moveCost + 1];
		this.pathLength = 0;
		this.pathIndex = 0;
		this.selectedIndex = unit;
		// findPath fills pathX, pathY and pathLength. Setting moved then switches update from
		// waiting to stepping along the path every second frame.
		this.findPath(fromX, fromY, toX, toY, this.moveCost);
		this.needsAttack = true;
		this.moved = true;
	}

	// 标记攻击范围内的对方单位
	public void markAttackable(int fromX, int fromY, int unit) {
		// 攻击距离
		byte range = Hero.itemRange[this.unitAt(unit)];
		int y = 0;

		while (y < 8) {
			for (int x = 0; x < 8; ++x) {
				if (this.distance(fromX, fromY, x, y) <= range) {
					// 己方攻击敌方
					if (unit < this.playerCount) {
						int cell = (y << 3) + x;
						// EMPTY_CELL is not below playerCount, so on the player's side empty cells
						// in range are flagged too; handleKeyAttack and moveCursorToUnit accept
						// only cells that hold a unit.
						if (this.grid[cell] >= this.playerCount) {
							this.attackMask |= 1L << (y << 3) + x;
						}
					} else {
						// 敌方攻击己方
						if (this.grid[(y << 3) + x] < this.playerCount) {
							this.attackMask |= 1L << (y << 3) + x;
						}
					}
				}
			}
			++y;
		}

	}

	// 洪水填充范围初始判定
	public void floodFill(int x, int y, int moves) {
		// Depth-first spread with no visited set: each call marks its cell, then recurses into
		// empty neighbours with one move fewer. The start cell is marked although the mover
		// occupies it, and occupied cells stop the spread. Example: range 1 from (2,3) with only
		// (1,3) empty marks (2,3) and (1,3).
		if (moves >= 0) {
			if (x >= 0 && x < 8 && y >= 0 && y < 8) {
				this.reachMask |= 1L << (y << 3) + x;
				if (x - 1 >= 0 && this.grid[(y << 3) + x - 1] == EMPTY_CELL) {
					this.floodFill(x - 1, y, moves - 1);
				}

				if (x < 7 && this.grid[(y << 3) + x + 1] == EMPTY_CELL) {
					this.floodFill(x + 1, y, moves - 1);
				}

				if (y >= 1 && this.grid[((y - 1) << 3) + x] == EMPTY_CELL) {
					this.floodFill(x, y - 1, moves - 1);
				}

				if (y < 7 && this.grid[((y + 1) << 3) + x] == EMPTY_CELL) {
					this.floodFill(x, y + 1, moves - 1);
				}

			}
		}
	}

	// 路径计算
	public void findPath(int x, int y, int targetX, int targetY, int moves) {
		// Same spread as floodFill, but once the target is hit no further branch opens; neighbours
		// are tried left, right, up, down. Calls still on the stack at that moment record their
		// cell on return at index moveCost - moves, their step count, so the path is the first
		// chain found, not always the shortest. Example: moveCost 3, target one cell right, left
		// cell blocked: the start goes to index 0, the target to index 1, pathLength 2. An
		// unreachable target leaves pathLength 0.
		if (moves >= 0) {
			if (x >= 0 && x < 8 && y >= 0 && y < 8) {
				this.reachMask |= 1L << (y << 3) + x;
				if (x == targetX && y == targetY) {
					this.targetReached = true;
				}
				// 找到终点后不再继续搜索
				if (x > 0 && !this.targetReached
						&& this.grid[(y << 3) + x - 1] == EMPTY_CELL) {
					this.findPath(x - 1, y, targetX, targetY, moves - 1);
				}

				if (x < 7 && !this.targetReached
						&& this.grid[(y << 3) + x + 1] == EMPTY_CELL) {
					this.findPath(x + 1, y, targetX, targetY, moves - 1);
				}

				if (y > 0 && !this.targetReached
						&& this.grid[((y - 1) << 3) + x] == EMPTY_CELL) {
					this.findPath(x, y - 1, targetX, targetY, moves - 1);
				}

				if (y < 7 && !this.targetReached
						&& this.grid[((y + 1) << 3) + x] == EMPTY_CELL) {
					this.findPath(x, y + 1, targetX, targetY, moves - 1);
				}

				// 回溯时按步数记录路径
				if (this.targetReached) {
					this.pathX[this.moveCost - moves] = x;
					this.pathY[this.moveCost - moves] = y;
					++this.pathLength;
				}
 
			}
		}
	}

	// 计算两个位置之间的曼哈顿距离
	public int distance(int x1, int y1, int x2, int y2) {
		return Math.abs(x1 - x2) + Math.abs(y1 - y2);
	}

	// 判断坐标x1和x2之间的绝对差值以及y1和y2之间的绝对差值均大于3
	// 魔法弹起点需远离目标
	public boolean isFarEnough(int x1, int y1, int x2, int y2) {
		// Defender at (3,3) accepts only (7,7).
		return Math.abs(x1 - x2) > 3 && Math.abs(y1 - y2) > 3;
	}

	// 移除被消灭的单位
	public void removeUnit(int unit) {
		// Frees the cell and blanks the slot. cellCols and cellRows keep the old position, and
		// painting skips the slot because unitAt now returns EMPTY_CELL.
		this.grid[(this.cellRows[unit] << 3) + this.cellCols[unit]] = (byte) EMPTY_CELL;
		if (unit < this.playerCount) {
			this.playerArmy.itemValues[unit] = 0;
			this.playerArmy.itemBase[unit] = 0;
			this.playerArmy.itemTypes[unit] = (byte) EMPTY_CELL;
		} else {
			this.enemyArmy.itemValues[unit - this.playerCount] = 0;
			this.enemyArmy.itemBase[unit - this.playerCount] = 0;
			this.enemyArmy.itemTypes[unit - this.playerCount] = (byte) EMPTY_CELL;
		}

	}

	 
	public void moveUnit(int fromX, int fromY, int toX, int toY, int unit) {
		// Reads the occupant of the source cell before clearing it, updates that unit's
		// coordinates, then writes unit into the destination; advancePath calls this one step at a
		// time.
		this.cellCols[this.grid[(fromY << 3) + fromX]] = (byte) toX;
		this.cellRows[this.grid[(fromY << 3) + fromX]] = (byte) toY;
		this.grid[(fromY << 3) + fromX] = (byte) EMPTY_CELL;
		this.grid[(toY << 3) + toX] = (byte) unit;
	}


	// 魔法伤害计算
	public void applyDamage(int spell) {
		this.spellCast = true;
		// 目标单位种类
		int unitType = this.unitAt(this.defender);
		// 生命值
		short hp = Hero.itemHp[unitType];
		// 数量
		short count = this.enemyArmy.itemValues[this.defender
				- this.playerCount];
		// 单位总血量
		int totalHp = this.enemyArmy.itemBase[this.defender
				- this.playerCount]
				+ hp * (count - 1);
		this.damage = Hero.skillDamage[this.spellIndex];
		this.labelX = this.cellCols[this.defender] << 4;
		this.labelY = this.cellRows[this.defender] << 4;
		// This is the spell cost. mana is shown as the current magic value, and handleKeyMenu
		// requires it to be at least skillCost before casting.
		this.playerArmy.mana -= Hero.skillCost[this.spellIndex];
		// 单位目标血量减去总伤害
		totalHp -= this.damage;
		if (totalHp <= 0) {
			this.removeUnit(this.defender);
			this.isTurnOver();
			return;
		}

		// Same stack split as attack: 25 HP left at hp 10 gives remainder 5 and 3 members; 20 left
		// gives 2 full members with front HP 10.
		int remainder = totalHp % hp;
		int newCount;
		if (remainder == 0) {
			newCount = (totalHp - remainder) / hp;
			// no partial member: the front one has full HP
			remainder = hp;
		} else {
			newCount = (totalHp - remainder) / hp + 1;
		}

		if (this.myTurn) {
			this.enemyArmy.itemValues[this.defender
					- this.playerCount] = (short) newCount;
			this.enemyArmy.itemBase[this.defender - this.playerCount] = (short) remainder;
		}
	}

	// 普通攻击伤害计算
	public void attack() {
		// The player's attacks play a sound, while enemy attacks vibrate instead.
		if (this.myTurn) {
			this.game.attackSound.playOnce();
		} else {
			GameCanvas.vibrate(50, 60);
		}

		int attackerType = this.unitAt(this.attacker);
		int defenderType = this.unitAt(this.defender);
		// Attack kind 0 pits physical attack against defence, and any other kind pits magic attack
		// against magic defence. Hero stats 1 and 2, or 3 and 4, always add to the player's side
		// but add to the enemy side only when enemyArmy.hasBonus is set.
		int attPower;
		int defPower;
 
		// 生命值
		short hp = Hero.itemHp[defenderType];
		// 攻击类型
		if (Hero.itemAttackKind[attackerType] == 0) {
			// 物理
			attPower = Hero.itemPhysAttack[attackerType];
			defPower = Hero.itemDefense[defenderType];
			if (this.myTurn) {
				attPower += this.playerArmy.getStat(1);
				if (this.enemyArmy.hasBonus) {
					defPower += this.enemyArmy.getStat(2);
				}
			} else {
				if (this.enemyArmy.hasBonus) {
					attPower += this.enemyArmy.getStat(1);
				}
				defPower += this.playerArmy.getStat(2);
			}
		} else {
			// 魔法
			attPower = Hero.itemMagicAttack[attackerType];
			defPower = Hero.itemMagicDefense[defenderType];
			if (this.myTurn) {
				attPower += this.playerArmy.getStat(3);
				if (this.enemyArmy.hasBonus) {
					defPower += this.enemyArmy.getStat(4);
				}
			} else {
				if (this.enemyArmy.hasBonus) {
					attPower += this.enemyArmy.getStat(3);
				}
				defPower += this.playerArmy.getStat(4);
			}
		}
		
		this.labelX = this.cellCols[this.defender] << 4;
		this.labelY = this.cellRows[this.defender] << 4;
		short attackerCount;
		short defenderCount;
		short defenderBase;
		if (this.myTurn) {
			attackerCount = this.playerArmy.itemValues[this.attacker];
			defenderCount = this.enemyArmy.itemValues[this.defender - this.playerCount];
			defenderBase = this.enemyArmy.itemBase[this.defender - this.playerCount];
		} else {
			attackerCount = this.enemyArmy.itemValues[this.attacker - this.playerCount];
			defenderCount = this.playerArmy.itemValues[this.defender];
			defenderBase = this.playerArmy.itemBase[this.defender];
		}
		// 剩余血量
		int totalHp = defenderBase + hp * (defenderCount - 1);
		// Stack HP is the front member's itemBase plus full HP for each other member, so hp 10, 4
		// members and front 6 give 36. Damage is the positive power gap times the attacker count
		// divided by cellFlags: gap 7, 3 attackers and a defending target (2) give 21/2 = 10. A
		// gap of 0 or less leaves count / cellFlags, which can be 0.
		if (attPower - defPower > 0) {
			this.damage = (attPower - defPower) * attackerCount
					/ this.cellFlags[this.defender];
		} else {
			this.damage = attackerCount / this.cellFlags[this.defender];
		}

		int remaining = totalHp - this.damage;
		// A stack brought to 0 or below is removed and the battle end is checked; both callers
		// still enter state 4 to show the number.
		if (remaining <= 0) {
			this.removeUnit(this.defender);
			this.isTurnOver();
			return;
		}

		// The rest is recounted with a partial front member: 15 left at hp 10 gives remainder 5
		// and 2 members, and 20 left gives 2 full members with front HP 10.
		int remainder = remaining % hp;
		int newCount;
		// 数量
		if (remainder == 0) {
			newCount = remaining / hp;
			remainder = hp;
		} else {
			newCount = (remaining - remainder) / hp + 1;
		}

		if (this.myTurn) {
			this.enemyArmy.itemValues[this.defender
					- this.playerCount] = (short) newCount;
			this.enemyArmy.itemBase[this.defender - this.playerCount] = (short) remainder;
		} else {
			this.playerArmy.itemValues[this.defender] = (short) newCount;
			this.playerArmy.itemBase[this.defender] = (short) remainder;
		}

	}

	// 沿路径移动一步，走完后进入下一阶段
	public void advancePath() {
		// A path of n cells takes n - 1 steps, so with 0 or 1 entries the move ends at once.
		// Ending clears the path and reach mask and sets pathMode, so the player's menu shrinks
		// and the enemy does not move again; then the player's menu reopens or the enemy's target
		// search runs again.
		if (this.pathIndex + 1 >= this.pathLength) { // 如果pathIndex+1大于等于pathLength时
			this.targetReached = false;
			this.pathMode = true;
			this.pathX = null;
			this.pathY = null;
			this.reachMask = 0;
			if (this.myTurn) {
				this.setState(1);
			} else {
				this.findTarget();
			}
		} else {
			this.moveUnit(this.pathX[this.pathIndex], this.pathY[this.pathIndex],
					this.pathX[this.pathIndex + 1], this.pathY[this.pathIndex + 1], 
					this.selectedIndex);
			++this.pathIndex;
		}

	}

 
	/**
	 * Linear interpolation of y along the line through (x1,y1) and (x2,y2): from (0,0) to (64,32)
	 * at x = 16 gives 16*32/64 = 8. moveSpells calls it only when x1 differs from x2.
	 */
	public int interpolate(int x1, int y1, int x2, int y2, int x) {
		return (x - x1) * (y2 - y1) / (x2 - x1) + y1;
	}

 

	public void update() {
		// The battle does nothing but restart dialog 20 on each update until bit 3 of hintFlags
		// is set.
		if ((this.game.hintFlags & 8) == 0) {
			this.game.startDialog(20);
			return;
		}

		// 帧数
		++this.frameCounter;
		this.now = System.currentTimeMillis();
		switch (this.state) {
		case 0:
			// needsPath makes the enemy search run once per unit; nextUnit sets it again.
			if (!this.myTurn && this.needsPath) {
				this.needsPath = false;
				this.findTarget();
			}
			break;
		case 1:
		case 3:
		default:
			break;
		case 2:
			// 移动到目标点
			if (!this.moved) {
				if (!this.myTurn && this.now - this.lastTime > 200L
						&& this.needsAttack) {
					this.needsAttack = false;
					this.finishMove();
				}
			} else {
				if ((this.frameCounter & 1L) == 0L) {
					this.advancePath();
				}
			}
			break;
		case 4:
			// After 600 ms the damage number clears: a player attacker becomes unavailable and
			// selection resumes, while the enemy turn goes on to its next unit.
			if (this.now - this.lastTime >= 600L) {
				this.usedMask = 0;
				if (this.myTurn) {
					this.unavailableMask |= 1 << this.attacker;
					this.setState(0);
				} else {
					this.nextUnit();
				}
			}
			break;
		case 5:
			boolean flying = false;
			boolean hitting = false;
			if (this.phase == 1) {
				// 魔法弹飞行
				flying = true;
			}

			if (this.phase == 2) {
				// 魔法命中
				hitting = true;
			}

			// moveSpells does work only in phase 1; phase 2 is the 600 ms hit display timed from
			// markDone.
			if (flying | hitting) {
				this.moveSpells();
			}

			// 命中动画结束后结算伤害
			if (this.phase == 2 && this.now - this.lastTime > 600L) {
				this.applyDamage(this.spellIndex);
				this.phase = 3;
				this.lastTime = System.currentTimeMillis();
			}

			// Phase 3 shows the damage number for another 600 ms before selection resumes; the
			// cast marks no unit unavailable.
			if (this.phase == 3 && this.now - this.lastTime > 600L) {
				this.setState(0);
			}
		}

	}

	/**
	 * Moves each missile that has not landed 8 px per call toward the defender's pixel position.
	 * Because setupSpellTargets keeps every start at least 4 cells off in both axes, each missile
	 * takes the diagonal branch: x moves by 8 and y follows interpolate until x passes the target,
	 * so x goes from 16 to 96 in 10 calls.
	 */
	public void moveSpells() {
		int targetX = this.cellCols[this.defender] << 4;
		int targetY = this.cellRows[this.defender] << 4;
		if (this.phase == 1) {
			for (int i = 0; i < 3; ++i) {
				if ((this.arrivedMask & 1 << i) == 0) {
					if (this.spellStartX[i] == targetX
							&& this.spellStartY[i] == targetY) {
						return;
					}

					if (this.spellStartX[i] == targetX
							&& this.spellStartY[i] != targetY) {
						// 竖直飞行
						this.spellY[i] += this.spellStartY[i] < targetY ? 8
								: -8;
						if (this.spellY[i] >= targetY) {
							this.markDone(i);
						}
					} else if (this.spellStartY[i] == targetY
							&& this.spellStartX[i] != targetX) {
						// 水平飞行
						this.spellX[i] += this.spellStartX[i] < targetX ? 8
								: -8;
						if (this.spellStartX[i] < targetX
								&& this.spellX[i] >= targetX) {
							this.markDone(i);
						}

						if (this.spellStartX[i] > targetX
								&& this.spellX[i] <= targetX) {
							this.markDone(i);
						}
					} else if (this.spellStartX[i] != targetX
							&& this.spellStartY[i] != targetY) {
						// 斜线飞行
						this.spellX[i] += this.spellStartX[i] < targetX ? 8
								: -8;
						this.spellY[i] = this.interpolate(
								this.spellStartX[i], this.spellStartY[i],
								targetX, targetY, this.spellX[i]);
						if (this.spellStartX[i] < targetX
								&& this.spellX[i] >= targetX) {
							this.markDone(i);
						}

						if (this.spellStartX[i] > targetX
								&& this.spellX[i] <= targetX) {
							this.markDone(i);
						}
					}
				}
			}
		}
	}

	/**
	 * State 6 leaves only on key -7; state 4 and unknown states ignore keys.
	 */
	public void handleKey(int key) {
		switch (this.state) {
		case 0:
			this.handleKeyMain(key);
			break;
		case 1:
			this.handleKeyMove(key);
			break;
		case 2:
			this.handleKeyTarget(key);
			break;
		case 3:
			this.handleKeyAttack(key);
			break;
		case 4:
		default:
			break;
		case 5:
			this.handleKeyMagic(key);
			break;
		case 6:
			switch (key) {
			case -7:
				this.setState(0);
			default:
				break;
			}
			break;
		case 7:
			this.handleKeyMenu(key);
		}

	}

	public void handleKeyMain(int key) {
		if (this.myTurn) {
			switch (key) {
			case -6:
				this.setState(7); // 状态菜单
				break;
			// Key 49 jumps to the first commandable unit; unlisted keys move the cursor through
			// MapView.onKey.
			case 49:
				this.moveCursorToUnit();
				break;
			case 51:
				if (this.grid[(this.cursor.cursorY << 3) + this.cursor.cursorX] != EMPTY_CELL) {
					this.infoUnit = this.grid[(this.cursor.cursorY << 3)
							+ this.cursor.cursorX];
					this.setState(6);// 单位信息界面
				}
				break;
			case 53:
				// Opens the command menu only for a player unit not yet used this turn; empty
				// cells fail the index test because EMPTY_CELL exceeds playerCount.
				if (this.grid[(this.cursor.cursorY << 3) + this.cursor.cursorX] < this.playerCount
						&& (this.unavailableMask
								& 1 << this.grid[(this.cursor.cursorY << 3)
										+ this.cursor.cursorX]) == 0) {
					this.setState(1);
				}
				break;
			default:
				this.cursor.onKey(key);
			}

		}
	}

	public void handleKeyMove(int key) {
		int unitType;
		// 指令选择画面
		// menuIndex选择指令项目
		if (this.pathMode == false) {
			switch (key) {
			case -2:
			case 56:
				this.menuIndex = (this.menuIndex + 1) % 4; // 移动 攻击 防御 待机
				break;
			case -1:
			case 50:
				this.menuIndex = (this.menuIndex - 1 + 4) % 4;
				break;
			case -7:
			case 51:
				this.setState(0);
				break;
			case -6:
			case 53:
				switch (this.menuIndex) {
				// The reach mask comes from floodFill with the unit's move range; state 2 then
				// waits for a destination with moved false.
				case 0:
					this.selectedIndex = this.grid[(this.cursor.cursorY << 3)
							+ this.cursor.cursorX];
					this.moveFromX = this.cursor.cursorX;
					this.moveFromY = this.cursor.cursorY;
					unitType = this.unitAt(this.selectedIndex);
					// 洪水填充范围初始判定
					this.floodFill(this.cursor.cursorX, this.cursor.cursorY,
							Hero.itemMoveRange[unitType]);
					this.setState(2);
					this.moved = false;
					break;
				// attackMask marks targets around the unit, and the cursor jumps to one of them.
				case 1:
					this.attacker = this.grid[(this.cursor.cursorY << 3)
							+ this.cursor.cursorX];
					this.markAttackable(this.cursor.cursorX, this.cursor.cursorY,
							this.attacker);
					this.setState(3);
					this.moveCursorToUnit();
					break;
				case 2:
					this.selectedIndex = this.grid[(this.cursor.cursorY << 3)
							+ this.cursor.cursorX];
					this.unavailableMask |= 1 << this.selectedIndex;
					// Defend ends the unit's turn and sets its divisor to 2, halving later
					// normal-attack damage against it.
					this.cellFlags[this.selectedIndex] = 2; 
					this.setState(0);
					break;
				case 3:
					this.selectedIndex = this.grid[(this.cursor.cursorY << 3)
							+ this.cursor.cursorX];
					this.unavailableMask |= 1 << this.selectedIndex;
					this.setState(0);
				}
			}
		} else {
			// This menu has no cancel key; a moved unit can only attack or wait.
			switch (key) {
			case -2:
			case 56:
				this.menuIndex = (this.menuIndex + 1) % 2;
				break;
			case -1:
			case 50:
				this.menuIndex = (this.menuIndex - 1 + 2) % 2;
				break;
			case -6:
			case 53:
				switch (this.menuIndex) {
				case 0:
					this.attacker = this.grid[(this.cursor.cursorY << 3)
							+ this.cursor.cursorX];
					this.markAttackable(this.cursor.cursorX, this.cursor.cursorY,
							this.attacker);
					this.setState(3);
					this.moveCursorToUnit();
					break;
				case 1:
					this.selectedIndex = this.grid[(this.cursor.cursorY << 3)
							+ this.cursor.cursorX];
					this.unavailableMask |= 1 << this.selectedIndex;
					this.setState(0);
				}
			}
		}

	}

	public void handleKeyAttack(int key) {
		if (this.myTurn) {
			switch (key) {
			case -7:
			case 51:
				// Cancel puts the cursor back on the attacker and returns to its command menu;
				// pathMode is kept, so a moved unit still sees the reduced list.
				this.cursor.cursorX = this.cellCols[this.attacker];
				this.cursor.cursorY = this.cellRows[this.attacker];
				this.attackMask = 0;
				this.setState(1);
				break;
			case 53:
				// A strike needs an occupied cell inside attackMask; anything else opens dialog 3.
				if (this.grid[(this.cursor.cursorY << 3) + this.cursor.cursorX] != EMPTY_CELL
						&& (this.attackMask & 1L << (this.cursor.cursorY << 3)
								+ this.cursor.cursorX) != 0L) {
					this.defender = this.grid[(this.cursor.cursorY << 3)
							+ this.cursor.cursorX];
					this.attack();
					this.setState(4);
				} else {
					this.game.startDialog(3);
				}
				break;
			default:
				this.cursor.onKey(key);
			}

		}
	}

	public void handleKeyMagic(int key) {
		if (this.myTurn) {
			if (this.phase == 0) {
				switch (key) {
				case -7:
				case 51:
					// setState(7) resets screenMode and spellIndex, so screenMode is set after it
					// to reopen the spell grid.
					this.setState(7);
					this.screenMode = 1;
					break;
				case 53:
					// Only enemy units can be targeted; setupSpellTargets moves phase to 1, and
					// keys are then ignored until the cast ends.
					if (this.grid[(this.cursor.cursorY << 3) + this.cursor.cursorX] != EMPTY_CELL
							&& this.grid[(this.cursor.cursorY << 3)
									+ this.cursor.cursorX] >= this.playerCount) {
						this.defender = this.grid[(this.cursor.cursorY << 3)
								+ this.cursor.cursorX];
						this.setupSpellTargets();
					} else {
						this.game.startDialog(3);
					}
					break;
				default:
					this.cursor.onKey(key);
				}

			}
		}
	}

	public void handleKeyTarget(int key) {
		if (this.myTurn) {
			// Keys are ignored while the unit walks its path.
			if (this.moved) {
				return;
			}

			switch (key) {
			case -7:
			case 51:
				this.cursor.cursorX = this.cellCols[this.selectedIndex];
				this.cursor.cursorY = this.cellRows[this.selectedIndex];
				this.reachMask = 0;
				this.setState(1);
				break;
			case 53:
				// The destination must be empty and inside the reach mask, so the unit's own cell
				// is refused; any other choice opens dialog 2.
				if (this.grid[(this.cursor.cursorY << 3) + this.cursor.cursorX] == EMPTY_CELL
						&& (this.reachMask & 1L << (this.cursor.cursorY << 3)
								+ this.cursor.cursorX) != 0L) {
					// 移动开始
					this.startMove(this.moveFromX, this.moveFromY,
							this.cursor.cursorX, this.cursor.cursorY,
							this.selectedIndex);
				} else {
					this.game.startDialog(2);
				}
				break;
			default:
				this.cursor.onKey(key);
			}

		}
	}

	public void handleKeyMenu(int key) {
		if (this.screenMode == 0) {
			switch (key) {
			case -7:
			case 51:
				this.setState(0);
				break;
			case -6:
			case 53:
				switch (this.menuCursor) { // 回合结束 释放魔法 英雄状态 音效 震动 投降退出
				case 0: // 回合结束
					this.switchSide();
					break;
				case 1: // 释放魔法
					// Only one cast per turn is allowed; resetState clears spellCast.
					if (!this.spellCast) { 
						this.screenMode = 1; // 魔法菜单
					}
					break;
				case 2: // 英雄信息
					this.screenMode = 2;
					break;
				case 3: // 音效
					// Toggles between silence and SoundPlayer.defaultVolume; paintStatus shows the
					// off label while volume is 0.
					SoundPlayer.volume = SoundPlayer.volume == 0 ? SoundPlayer.defaultVolume
							: 0;
					break;
				case 4: // 震动
					GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
					break;
				case 5: // 投降退出
					this.game.startDialog(10);
				}
				break;
			case -2:
			case 56:
				this.menuCursor = (this.menuCursor + 1) % 6;
				break;
			case -1:
			case 50:
				this.menuCursor = (this.menuCursor - 1 + 6) % 6;
			}
		} else if (this.screenMode == 1) {
			switch (key) {
			case -7:
			case 51:
				this.setState(7);
				break;
			case -6:
			case 53:
				// Casting needs the spell's unlock bit and enough mana; the target is picked
				// afterwards in state 5 with the cursor on an enemy.
				if ((Hero.unlockMask & 1 << this.spellIndex) != 0
						&& this.playerArmy.mana >= Hero.skillCost[this.spellIndex]) {
					this.setState(5);
					this.moveCursorToUnit();
					this.phase = 0;
				}
				break;
			case -4:
			case 54:
				// The nine spells form a 3x3 grid: left and right step by one and wrap across rows
				// (8 + 1 gives 0), up and down step by three within a column (1 - 3 gives 7).
				this.spellIndex = (this.spellIndex + 1 + 9) % 9;
				break;
			case -3:
			case 52:
				this.spellIndex = (this.spellIndex - 1 + 9) % 9;
				break;
			case -2:
			case 56:
				this.spellIndex = (this.spellIndex + 3) % 9;
				break;
			case -1:
			case 50:
				this.spellIndex = (this.spellIndex - 3 + 9) % 9;
			}
		} else if (key != 268435455) {
			this.setState(7);
		}

	}

	public void endBattle(int result) {
		this.game.mapScreen.finishEvent(result);
	}

	public void paint(Graphics g) {
		switch (this.state) {
		case 0:
			// The board is drawn first so units, ranges and menus appear on top of it.
			this.cursor.drawWrapped(g);
			if (this.myTurn) {
				this.cursor.drawCursor(g);
			}

			this.paintUnits(g);
			if (this.grid[(this.cursor.cursorY << 3) + this.cursor.cursorX] != EMPTY_CELL) {
				this.paintUnitInfo(g, this.grid[(this.cursor.cursorY << 3)
						+ this.cursor.cursorX]);
			}
			break;
		case 1:
			this.cursor.drawWrapped(g);
			this.paintUnits(g);
			this.paintMenu(g);
			break;
		case 2:
			this.cursor.drawWrapped(g);
			if (!this.moved) {
				// The range outline shows only while a destination is chosen; during the walk only
				// units are drawn.
				this.paintRange(g);
			}

			this.paintUnits(g);
			if (!this.moved && this.myTurn) {
				this.paintCursor(g);
			}
			break;
		case 3:
			this.cursor.drawWrapped(g);
			this.paintRange(g);
			this.paintUnits(g);
			this.paintCursor(g);
			break;
		case 4:
			this.cursor.drawWrapped(g);
			this.paintUnits(g);
			this.paintDamage(g);
			break;
		case 5:
			this.paintMagic(g);
			break;
		case 6:
			// State 6 draws only the info frame and Hero.drawItemInfo for infoUnit's type, without
			// the board.
			this.game.drawFrame(g, 0, 0, 8, 6);
			Hero.drawItemInfo(g, this.game.borderLayer, 8, 8,
					this.unitAt(this.infoUnit));
			break;
		case 7:
			this.cursor.drawWrapped(g);
			this.paintUnits(g);
			this.paintStatus(g);
		}

	}

	public void paintDamage(Graphics g) {
		g.setColor(16777215);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the number's top-left corner sits at the
		// defender's cell corner.
		g.drawString(this.damage + "", this.labelX, this.labelY, 20);
	}

	public void paintMagic(Graphics g) {
		switch (this.phase) {
		case 0:
			this.cursor.drawWrapped(g);
			this.paintUnits(g);
			this.cursor.drawCursor(g);
			break;
		case 1:
			// 每两帧绘制一次
			if ((this.frameCounter & 1L) == 0L) {
				this.cursor.drawWrapped(g);
				this.paintUnits(g);
			}
 
			int transform;
			for (int i = 0; i < 3; ++i) {
				transform = 0;
				// 按起点相对目标的方位翻转图块
				if (this.myTurn) {
					if (this.spellStartX[i] <= this.cellCols[this.defender] << 4
							&& this.spellStartY[i] <= this.cellRows[this.defender] << 4) {
						transform = 0;
					}

					if (this.spellStartX[i] > this.cellCols[this.defender] << 4
							&& this.spellStartY[i] <= this.cellRows[this.defender] << 4) {
						transform = DirectGraphics.FLIP_HORIZONTAL;
					}

					if (this.spellStartX[i] <= this.cellCols[this.defender] << 4
							&& this.spellStartY[i] > this.cellRows[this.defender] << 4) {
						transform = DirectGraphics.FLIP_VERTICAL;
					}

					if (this.spellStartX[i] > this.cellCols[this.defender] << 4
							&& this.spellStartY[i] > this.cellRows[this.defender] << 4) {
						transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
					}
				}

				// 按魔法种类和帧数选择图块
				this.game.borderLayer.drawBlock(g, this.spellX[i],
						this.spellY[i], transform,
						0x1f + (this.spellIndex % 3 << 2)
								+ (int) this.frameCounter % 2);
			}

			return;
		case 2:
			this.cursor.drawWrapped(g);
			this.paintUnits(g);
			this.game.borderLayer.drawBlock(g,
					this.cellCols[this.defender] << 4,
					this.cellRows[this.defender] << 4, 0, 0x1f + 2
					+ (this.spellIndex % 3 << 2)
							+ (int) this.frameCounter % 2);
			break;
		case 3:
			this.paintDamage(g);
		}

	}

	public void paintUnits(Graphics g) {
		for (int i = 0; i < this.playerCount; ++i) {
			int x = this.cellCols[i] << 4;
			int y = this.cellRows[i] << 4;
 
			if (this.unitAt(i) != EMPTY_CELL) {
				// Player units are drawn mirrored, the used bit picks the sprite variant, and
				// units in unavailableMask get block 0x1e drawn over them.
				this.game.tileLayer
						.drawBlock(
								g,
								x,
								y,
								DirectGraphics.FLIP_HORIZONTAL,
								Hero
										.unitBlock(this.unitAt(i),
												this.usedMask >> i & 1, 0));
				if ((this.unavailableMask & 1 << i) != 0) {
					this.game.borderLayer
							.drawBlock(g, x, y, 0, 0x1e);
				}
 
			}
		}

		for (int i = 0; i < this.enemyCount; ++i) {
			if (this.unitAt(i + this.enemyCount) != EMPTY_CELL) {

				// The shift count is i + playerCount, since + binds tighter than >> and >> tighter
				// than &; enemies pass side 1 to unitBlock, are not mirrored and get no overlay.
				this.game.tileLayer
						.drawBlock(
								g,
								this.cellCols[i + this.playerCount] << 4,
								this.cellRows[i + this.playerCount] << 4,
								0,
								Hero
										.unitBlock(
												this.unitAt(i
														+ this.playerCount),
												this.usedMask
														>> i
																+ this.playerCount
														& 1, 1));
			}
		}

	}

	public void paintMenu(Graphics g) {
		int menuWidth = 2;
		int menuHeight = 5;
		if (this.pathMode) {
			menuHeight = 3;
		}

		int menuX;
		// The menu opens on the far side of the cursor: right of it in columns 0-3, otherwise
		// ending one cell left of it (cursor column 5 gives column 2). In rows 4-7 its bottom
		// lines up with the cursor row (row 6 with height 5 gives row 2).
		if (this.cursor.cursorX > 3) {
			menuX = this.cursor.cursorX - 1 - menuWidth;
		} else {
			menuX = this.cursor.cursorX + 1;
		}

		int menuY;
		if (this.cursor.cursorY > 3) {
			menuY = this.cursor.cursorY + 1 - menuHeight;
		} else {
			menuY = this.cursor.cursorY;
		}

		this.game.drawFrame(g, menuX << 4, menuY << 4, menuHeight, menuWidth);
		if (!this.pathMode) {
			int i = 0;

			while (i < 4) {
				if (i == this.menuIndex) {
					g.setColor(255);
				} else {
					g.setColor(0);
				}

				// menuLabels holds 2-character entries, so entry i starts at offset i << 1.
				g.drawSubstring(this.menuLabels, i << 1, 2, (menuX << 4)
						+ 4, (menuY << 4) + 10 + i * 16, 20);
				++i;
			}
		} else if (this.menuIndex == 0) {
			g.setColor(255);
			g.drawSubstring(this.menuLabels, 2, 2, (menuX << 4) + 4,
					(menuY << 4) + 10, 20);
			g.setColor(0);
			g.drawSubstring(this.menuLabels, 6, 2, (menuX << 4) + 4,
					(menuY << 4) + 16 + 10, 20);
		} else {
			g.setColor(0);
			g.drawSubstring(this.menuLabels, 2, 2, (menuX << 4) + 4,
					(menuY << 4) + 10, 20);
			g.setColor(255);
			g.drawSubstring(this.menuLabels, 6, 2, (menuX << 4) + 4,
					(menuY << 4) + 16 + 10, 20);
		}

	}
 
	// 范围绘制函数
	public void paintRange(Graphics g) {
 

		// 攻击范围
		if (state == 3) {
			// Bit 2 of frameCounter flips every 4 updates, so the outline alternates between two
			// colours.
			if ((frameCounter & 4L) == 0L) {
				g.setColor(0x00FF0000); // 红色
			} else {
				g.setColor(0x00FFA000); // 橙色
			}
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					if ((attackMask & (1L << (y * 8 + x))) != 0L) {
						// 检查上下左右邻居，只在边缘画线
						if (y > 0 && (attackMask & (1L << ((y - 1) * 8 + x))) == 0L) {
							g.drawLine(x << 4, y << 4, (x << 4) + 15, y << 4);
							g.drawLine(x << 4, (y << 4) + 1, (x << 4) + 15, (y << 4) + 1); // 双线
						}
						if (y < 7 && (attackMask & (1L << ((y + 1) * 8 + x))) == 0L) {
							g.drawLine(x << 4, (y << 4) + 15, (x << 4) + 15, (y << 4) + 15);
							g.drawLine(x << 4, (y << 4) + 14, (x << 4) + 15, (y << 4) + 14); // 双线
						}
						if (x > 0 && (attackMask & (1L << (y * 8 + x - 1))) == 0L) {
							g.drawLine(x << 4, y << 4, x << 4, (y << 4) + 15);
							g.drawLine((x << 4) + 1, y << 4, (x << 4) + 1, (y << 4) + 15); // 双线
						}
						if (x < 7 && (attackMask & (1L << (y * 8 + x + 1))) == 0L) {
							g.drawLine((x << 4) + 15, y << 4, (x << 4) + 15, (y << 4) + 15);
							g.drawLine((x << 4) + 14, y << 4, (x << 4) + 14, (y << 4) + 15); // 双线
						}
					}
				}
			}
 
		// 移动范围
		} else if (state == 2) {
			if ((frameCounter & 4L) == 0L) {
				g.setColor(0x00FFFFFF); // 白色
			} else {
				g.setColor(0x00FFDDDD); // 浅粉色
			}

			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {

					// 在 reachMask 中的格子才画
					if ((reachMask & (1L << (y * 8 + x))) != 0L) {
						// 检查上下左右邻居，只在边缘画线
						if (y > 0 && (reachMask & (1L << ((y - 1) * 8 + x))) == 0L) {
							g.drawLine(x << 4, y << 4, (x << 4) + 15, y << 4);
							g.drawLine(x << 4, (y << 4) + 1, (x << 4) + 15, (y << 4) + 1); // 双线
						}
						if (y < 7 && (reachMask & (1L << ((y + 1) * 8 + x))) == 0L) {
							g.drawLine(x << 4, (y << 4) + 15, (x << 4) + 15, (y << 4) + 15);
							g.drawLine(x << 4, (y << 4) + 14, (x << 4) + 15, (y << 4) + 14); // 双线
						}
						if (x > 0 && (reachMask & (1L << (y * 8 + x - 1))) == 0L) {
							g.drawLine(x << 4, y << 4, x << 4, (y << 4) + 15);
							g.drawLine((x << 4) + 1, y << 4, (x << 4) + 1, (y << 4) + 15); // 双线
						}
						if (x < 7 && (reachMask & (1L << (y * 8 + x + 1))) == 0L) {
							g.drawLine((x << 4) + 15, y << 4, (x << 4) + 15, (y << 4) + 15);
							g.drawLine((x << 4) + 14, y << 4, (x << 4) + 14, (y << 4) + 15); // 双线
						}
					}
				}
			}
		}
	}

	// 光标
	public void paintCursor(Graphics g) {

		int x = cursor.cursorX << 4;
		int y = cursor.cursorY << 4;
		// The marker bobs between 2 and 4 pixels above the cell, switching every 4 updates.
		if ((frameCounter & 4) == 0) {
			game.borderLayer.drawBlock(g, x, y - 2, 0, 43);
		} else {
			game.borderLayer.drawBlock(g, x, y - 4, 0, 43);
		}
 
	}

	// 单位信息框
	public void paintUnitInfo(Graphics g, int unit) {
		 
		// 获取玩家/敌人指定索引单位的UnitType类型

		int unitType = unitAt(unit);
 
		if (unitType == EMPTY_CELL) {
			return; // 如果角色类型为空，直接返回
		}

		int x = cellCols[unit] << 4; // 单位X坐标
		int y = cellRows[unit] << 4; // 单位Y坐标

		// 根据单位位置决定信息框的显示位置
		int infoX, infoY;
		// Units in columns 0-3 (x below 64) put the 48-pixel box to their right, others to their
		// left; units in rows 4-7 raise it by 12 pixels.
		if (x < 64) // 如果单位在左侧，信息框显示在右侧
		{
			infoX = x + 16;
		} else // 如果单位在右侧，信息框显示在左侧
		{
			infoX = x - 48;
		}
		if (y < 64) // 如果单位在上方，信息框与单位同高
		{
			infoY = y;
		} else // 如果单位在下方，信息框上移
		{
			infoY = y - 12;
		}
 
 
		// 信息框大小48x28
		g.setColor(0xFFEEBB); // 底色
		g.fillRect(infoX, infoY, 48, 28);
		g.setColor(0); // 边框
		g.drawRect(infoX, infoY, 48, 28);

		// Type names sit in 4-character slots, so type 2 starts at offset 8.
		infoX += 2; // 文字起始X坐标
 
		// (1)在信息框中显示单位种类，每个名称占4个字符
		// drawSubstring参数：字符串、起始位置、长度、X坐标、Y坐标、对齐方式
		g.drawSubstring("步兵  长枪兵 弓箭手 剑士  祭司  骑士  天使  盗贼  树人  矮人  蛇妖  龙   地狱犬 牛头人 半人马 ",
				unitType << 2, 4, infoX, infoY + 2, 20);


		// (2)在信息框下半部分显示数量，格式为“数量:XX”
		if (unit < playerCount) // 判断是玩家单位还是敌人单位
		{
			g.drawString("数量:" + playerArmy.itemValues[unit], infoX, infoY + 15, 20);
		} else {
			g.drawString("数量:" + enemyArmy.itemValues[unit - playerCount], infoX, infoY + 15,
					20);
		}
	}

	// 状态菜单
	public void paintStatus(Graphics g) {
		int i;
		int offset;
		if (this.screenMode == 0) {
			this.game.drawFrame(g, 0, 0, 7, 4);
			i = 0;

			while (i < 6) {
				if (i == this.menuCursor) {
					g.setColor(255);
				} else {
					g.setColor(0);
				}

				// The cast entry gets its own colour once a spell has been cast this turn.
				if (i == 1 && this.spellCast) {
					g.setColor(9276299);
				}

				offset = i << 2;
				switch (i) {
				// The sound and vibration rows switch to the off labels stored at offsets 24 and
				// 28, after the six main entries.
				case 3:
					if (SoundPlayer.volume == 0) {
						offset = 24;
					}
					break;
				case 4:
					if (!GameCanvas.vibrationEnabled) {
						offset = 28;
					}
				}

				// 回合结束 释放魔法 英雄状态 音效 开关 震动 开关 投降退出
				g.drawSubstring(this.commandLabels, offset, 4, 8, i * 16 + 10, 20);
				++i;
			}

		} else if (this.screenMode == 1) {
			this.game.drawFrame(g, 0, 0, 6, 7);
			g.setColor(0);
			// With no spell unlocked only a notice is drawn. Otherwise the nine cells are laid out
			// three per row, 32 px apart and 20 px high, with a box around the selected one even
			// if locked and names only for unlocked spells.
			if (Hero.unlockMask != 0) {
				i = 0;
				while (i < 9) {
					if (i == this.spellIndex) {
						g.setColor(8346656);
						g.drawRect(i % 3 * 32 + 8, i / 3 * 20 + 24 - 2, 30, 18);
					}
					if ((Hero.unlockMask & 1 << i) != 0) {
						 
						g.setColor(0);
						g.drawSubstring(this.spellLabels, i << 1, 2, i % 3 * 32 + 11, i / 3 * 20 + 24, 20);
					}
					++i;
				}
			} else {
				g.drawString("没有魔法可用", 10, 22, 20);
			}

			g.setColor(0);
			// Current mana is shown over getStat(0).
			g.drawString("魔法值" + this.playerArmy.mana + "/"
					+ this.playerArmy.getStat(0), 10, 6, 20);
		} else {
			this.playerArmy.drawInfo(g, this.game);
		}

	}

	// 按当前状态把光标移到合适的单位上
	public void moveCursorToUnit() {
		switch (this.state) {
		case 0:
			// 第一个可行动的己方单位
			for (int i = 0; i < this.playerCount; ++i) {
				if ((this.unavailableMask & 1 << i) == 0 && this.unitAt(i) != EMPTY_CELL) {
					this.cursor.cursorX = this.cellCols[i];
					this.cursor.cursorY = this.cellRows[i];
					break;
				}
			}
			break;
		case 3:
			// 攻击范围内的最后一个敌方单位
			for (int i = this.playerCount; i < this.playerCount + this.enemyCount; ++i) {
				if (this.unitAt(i) != EMPTY_CELL
						&& (this.attackMask & 1L << (this.cellRows[i] << 3) + this.cellCols[i]) != 0L) {
					this.cursor.cursorX = this.cellCols[i];
					this.cursor.cursorY = this.cellRows[i];
				}
			}
			break;
		case 5:
			// 最后一个敌方单位
			for (int i = this.playerCount; i < this.playerCount + this.enemyCount; ++i) {
				if (this.unitAt(i) != EMPTY_CELL) {
					this.cursor.cursorX = this.cellCols[i];
					this.cursor.cursorY = this.cellRows[i];
				}
			}
			break;
		default:
			break;
		}
	}
}
