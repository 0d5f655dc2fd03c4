/*
 * Drives battles through the Phone harness. battle() places the hero next to an enemy on the world
 * map, confirms with a fixed random seed and closes the tutorial. Each test then presses keys,
 * steps frames and reads BattleScreen fields, reaching private ones through Phone.get or
 * reflection. The waiting helpers poll a frame every 5 ms against a ten-second deadline, because
 * enemy moves and hits are timed in wall-clock milliseconds rather than in frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/**
 * Battles. The board is seeded: the hero's 步兵 (unit 0) stands on (0, 0) and his
 * 长枪兵 (1) on (0, 2); the enemy's two 盗贼 stacks (5 and 6) on (6, 0) and (7, 2).
 */
public class BattleTest {

	/** Walks onto the enemy south of (x, y), confirms, and closes the battle tutorial. */
	static Phone battle(Phone p, int x, int y) {
		// A fresh move budget and path let key 8 lay one step south, and key 5 walks it, which
		// raises the question whether to advance.
		MapTest.place(p, x, y);
		p.key(56, 53);
		// Seeding the shared random just before the confirming 5 makes the battle setup repeat, so
		// the board and stack counts these tests assert are the same on every run.
		GameScreen.random.setSeed(1);
		p.key(53);
		// These frames carry the screen through the transition into the battle before the tutorial
		// dialogs are pressed away.
		p.frames(6);
		p.frame();
		while (p.game.dialogOpen) p.key(53);
		return p;
	}

	// the battle waits 200 ms before an enemy moves and 600 ms on each hit
	static long deadline() {
		// Ten seconds is far longer than those delays, so a wait that runs out means the state
		// never changed, and the caller's asserts fail instead of hanging the run.
		return System.currentTimeMillis() + 10000;
	}

	static boolean myTurn(Phone p) {
		// Phone.get returns Object, so the private flag is unboxed from Boolean.
		return (Boolean) Phone.get(p.game.battleScreen, "myTurn");
	}

	/**
	 * Returns the last rendered screen once the battle leaves the given state or a dialog opens;
	 * callers pass 2 after ordering a move, so it returns when the walk ends.
	 */
	static String waitWhile(Phone p, int state) throws InterruptedException {
		String shown = p.frame();
		for (long end = deadline(); System.currentTimeMillis() < end && p.game.battleScreen.state == state && !p.game.dialogOpen; ) {
			Thread.sleep(5);
			shown = p.frame();
		}
		return shown;
	}

	static void endTurn(Phone p) throws InterruptedException {
		// The left soft key opens the battle menu, whose first item ends the turn; the loop then
		// lets the enemy play until control comes back or a result dialog appears.
		p.key(-6, 53);
		for (long end = deadline(); System.currentTimeMillis() < end && !myTurn(p) && !p.game.dialogOpen; ) {
			Thread.sleep(5);
			p.frame();
		}
	}

	static int cell(Phone p, int x, int y) {
		// The grid is row-major and eight cells wide, so (7, 2) reads index 2 * 8 + 7 = 23; a cell
		// whose stack was destroyed reads 31 in these tests.
		return p.game.battleScreen.grid[(y << 3) + x];
	}

	@Test
	public void enterBattleAsksWipesAndSetsTheBoard() {
		Phone p = MapTest.onMap();
		MapTest.place(p, 5, 5);
		// Stepping onto the enemy only asks, and nothing starts until 5 confirms.
		assertTrue(p.key(56, 53).contains("前方有敌人\n要前进吗？"));
		GameScreen.random.setSeed(1);
		p.key(53);
		boolean wipe = false;
		// State 5 must show on the way to state 6, the battle; the 100-frame cap stops a broken
		// transition from looping forever.
		for (int i = 0; i < 100 && p.game.state != 6; i++) {
			p.frame();
			wipe |= p.game.state == 5;
		}
		assertTrue(wipe);
		assertTrue(p.frame().contains("2468 移动光标\n5 指令菜单\n3 部队状态\n左软键打开菜单"));
		assertEquals(0, cell(p, 0, 0));
		assertEquals(1, cell(p, 0, 2));
		assertEquals(5, cell(p, 6, 0));
		assertEquals(6, cell(p, 7, 2));
		// With seed 1 the enemy's second stack holds 3 members.
		assertEquals(3, p.game.enemyState.itemValues[1]);
		p.key(53);
		assertFalse(p.game.dialogOpen);
		assertTrue(p.frame().contains("步兵"));
		// A second startBattle call checks that the tutorial dialog does not come back.
		p.game.battleScreen.startBattle(1);
		p.frame();
		assertFalse("the tutorial shows once", p.game.dialogOpen);
	}

	@Test
	public void commandsMoveAttackDefendWait() throws Exception {
		Phone p = battle(MapTest.onMap(), 5, 5);
		assertTrue(p.key(51).contains("体力"));
		p.key(-7);
		assertTrue(p.key(53).contains("移动\n攻击\n防御\n待机"));
		// After the menu opens, 5 picks move and the cursor is pushed four cells right, beyond the
		// unit's reach, so the target is refused.
		p.key(53, 54, 54, 54, 54);
		assertTrue(p.key(53).contains("无法移动到此处"));
		// The message is closed, the cursor goes back three cells to (1, 0), and 5 orders the
		// move.
		p.key(53, 52, 52, 52, 53);
		waitWhile(p, 2);
		assertEquals(0, cell(p, 1, 0));
		assertTrue(p.frame().contains("攻击\n待机"));
		p.key(53);
		assertTrue(p.key(53).contains("无法攻击此处"));
		// The refused attack is closed, the menu is backed out of, and down with 5 picks wait,
		// which spends unit 0's action.
		p.key(53, -7, -2, 53);
		// Bit n stands for slot n, so 29 is 1 + 4 + 8 + 16.
		assertEquals("empty slots 2..4 and unit 0", 29, Phone.get(p.game.battleScreen, "unavailableMask"));
		// Key 1 puts the cursor on the unit that can still act, unit 1 on (0, 2).
		p.key(54, 49);
		assertEquals("1 jumps to the ready unit", 2, p.game.battleScreen.cursor.cursorY);
		// Down twice with 5 picks defend for unit 1.
		p.key(53, -2, -2, 53);
		assertEquals("both have acted", 31, Phone.get(p.game.battleScreen, "unavailableMask"));
		endTurn(p);
		assertEquals(5, cell(p, 2, 0));
		// Unit 0 opens its menu, chooses attack and strikes; the shown damage is 60.
		p.key(53, -2, 53);
		assertTrue(p.key(53).contains("60"));
		// 60 damage destroys stack 5, so its cell and the enemy's first item type both read 31.
		assertEquals(31, cell(p, 2, 0));
		assertEquals(31, p.game.enemyState.itemTypes[0]);
	}

	@Test
	public void damageScalesWithCountAndDefendHalvesIt() throws Exception {
		Phone p = battle(MapTest.onMap(), 5, 5);
		BattleScreen b = p.game.battleScreen;
		// attack() is driven directly, with the side and both slots set by reflection instead of
		// through the menus.
		java.lang.reflect.Field turn = BattleScreen.class.getDeclaredField("myTurn");
		turn.setAccessible(true);
		turn.set(b, false);
		set(b, "attacker", 5);
		set(b, "defender", 0);
		b.attack();
		assertEquals("no edge: one point a member", 4, Phone.get(b, "damage"));
		assertEquals(6, p.game.playerState.itemBase[0]);
		((byte[]) Phone.get(b, "cellFlags"))[0] = 2;
		b.attack();
		assertEquals(2, Phone.get(b, "damage"));
		turn.set(b, true);
		set(b, "attacker", 0);
		set(b, "defender", 6);
		b.attack();
		assertEquals("(3 + 4 - 1) x 10", 60, Phone.get(b, "damage"));
		assertEquals(31, cell(p, 7, 2));
		// Two members with 8 HP in front make 16 HP; one hero member hits for (3 + 4 - 1) x 1 = 6,
		// and the 10 HP left split into one full member of 8 plus 2.
		p.game.enemyState.itemValues[0] = 2;
		p.game.enemyState.itemBase[0] = 8;
		p.game.playerState.itemValues[0] = 1;
		set(b, "defender", 5);
		b.attack();
		assertEquals("6 of 16 HP taken", 2, p.game.enemyState.itemValues[0]);
		assertEquals(2, p.game.enemyState.itemBase[0]);
		// With 6 HP in front the stack holds 14; less 6 leaves 8, exactly one full member.
		p.game.enemyState.itemBase[0] = 6;
		b.attack();
		assertEquals("14 HP less 6 leave one whole member", 1, p.game.enemyState.itemValues[0]);
		assertEquals(8, p.game.enemyState.itemBase[0]);
	}

	/**
	 * getDeclaredField looks only at fields declared on the object's own class, not inherited
	 * ones.
	 */
	static void set(Object o, String name, int value) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	@Test
	public void floodFillAndPathGoAroundUnits() {
		Phone p = battle(MapTest.onMap(), 5, 5);
		BattleScreen b = p.game.battleScreen;
		// reachMask is cleared so that only this fill's bits count; bit y * 8 + x marks a cell,
		// giving 8 for (0, 1) and 9 for (1, 1).
		b.reachMask = 0;
		b.floodFill(0, 1, 1);
		assertEquals("(0,1) and (1,1); (0,0) and (0,2) hold units", (1L << 8) | (1L << 9), b.reachMask);
		b.resetState();
		// Unit 0 walking from (0, 0) to (3, 0) records four cells, start included, the last at x
		// 3.
		b.startMove(0, 0, 3, 0, 0);
		assertEquals(4, Phone.get(b, "pathLength"));
		assertEquals(3, ((int[]) Phone.get(b, "pathX"))[3]);
		b.resetState();
		b.startMove(0, 0, 5, 0, 0);
		assertEquals("out of reach", 0, Phone.get(b, "pathLength"));
	}

	@Test
	public void battleMenuMagicStatusSoundVibrationSurrender() throws Exception {
		Phone p = MapTest.onMap();
		// The fire book must be learned on the map before the battle for 烈火 to show in the spell
		// list.
		MapTest.learnFire(p);
		battle(p, 5, 5);
		BattleScreen b = p.game.battleScreen;
		String menu = p.key(-6);
		assertTrue(menu, menu.contains("回合结束\n释放魔法\n英雄状态\n音效 开\n震动 开\n投降退出"));
		String spells = p.key(-2, 53);
		assertTrue(spells, spells.contains("烈火") && !spells.contains("冰柱") && spells.contains("魔法值25/25"));
		p.key(53);
		assertEquals(5, b.state);
		// Stack 6 stands on (7, 2), so the aim starts on x 7.
		assertEquals("aimed at the last enemy", 7, b.cursor.cursorX);
		p.key(53);
		// State 5 lasts while the spell plays out, and the test waits until it returns to 0.
		for (long end = deadline(); System.currentTimeMillis() < end && b.state == 5; ) {
			Thread.sleep(5);
			p.frame();
		}
		assertEquals(0, b.state);
		assertEquals(20, p.game.playerState.mana);
		// The 4 HP left still count as one member.
		assertEquals("24 HP less 20", 1, p.game.enemyState.itemValues[1]);
		p.key(-6, -2, 53);
		assertEquals("once a turn", 0, Phone.get(b, "screenMode"));
		assertTrue(p.key(-2, 53).contains("等级"));
		p.key(-7);
		// Down three times from the status item reaches the sound toggle.
		assertTrue(p.key(-2, -2, -2, 53).contains("音效 关"));
		assertTrue(p.key(-2, 53).contains("震动 关"));
		int vibrations = DeviceControl.vibraCount;
		p.key(-7);
		endTurn(p);
		assertEquals("no vibration when off", vibrations, DeviceControl.vibraCount);
		// Vibration and volume are static, so they are put back here, or later tests would start
		// with them off.
		GameCanvas.vibrationEnabled = true;
		SoundPlayer.volume = SoundPlayer.defaultVolume;
		// Up from the first item wraps to the last one, surrender.
		assertTrue(p.key(-6, -1, 53).contains("真的投降么？"));
		p.key(-7);
		assertEquals(7, b.state);
	}

	@Test
	public void spellsUnlockByBookAndLevelAndNeedMana() {
		Phone p = battle(MapTest.onMap(), 5, 5);
		Hero hero = p.game.playerState;
		// unlockMask is static and is cleared so that only this test's unlocks are counted.
		Hero.unlockMask = 0;
		hero.equip(12);
		assertEquals("the fire book", 1, Hero.unlockMask);
		// 200 exp reaches level 3, which also sets bit 3, worth 8.
		hero.addExp(200);
		assertEquals(3, hero.level);
		assertEquals("暴炎 comes at level 3", 1 | 8, Hero.unlockMask);
		hero.mana = 4;
		// Opening the spell list and picking the first spell with 4 mana, one short of 5, leaves
		// the battle in state 7 rather than aiming.
		p.key(-6, -2, 53, 53);
		assertEquals("5 mana needed", 7, p.game.battleScreen.state);
		hero.mana = 5;
		p.key(53);
		assertEquals(5, p.game.battleScreen.state);
	}

	@Test
	public void enemyTurnMovesAttacksAndVibrates() throws Exception {
		Phone p = battle(MapTest.onMap(), 5, 5);
		// Unit 0 moves one cell right, to (1, 0).
		p.key(53, 53, 54, 53);
		waitWhile(p, 2);
		// Down with 5 picks wait once the move ends.
		p.key(-2, 53);
		int vibrations = DeviceControl.vibraCount;
		endTurn(p);
		assertEquals("toward unit 0 on (1, 0)", 5, cell(p, 2, 0));
		assertEquals(6, cell(p, 5, 0));
		// The single enemy hit vibrates the phone exactly once.
		assertEquals(vibrations + 1, DeviceControl.vibraCount);
		assertEquals("4 盗贼 hit 10 步兵 for 4", 6, p.game.playerState.itemBase[0]);
		assertTrue(myTurn(p));
		// 28 is 4 + 8 + 16: only the empty slots stay marked, so both hero units may act again.
		assertEquals(28, Phone.get(p.game.battleScreen, "unavailableMask"));
	}

	@Test
	public void winPaysExpAndClearsTheEnemy() throws Exception {
		Phone p = battle(MapTest.onMap(), 5, 5);
		// Without stack 6, destroying stack 5 wins the battle.
		p.game.battleScreen.removeUnit(6);
		p.key(53, 53, 54, 53);
		waitWhile(p, 2);
		p.key(-2, 53);
		endTurn(p);
		p.key(53, -2, 53);
		assertTrue(p.key(53).contains("战斗胜利！！\n获得经验值28！"));
		assertEquals(28, p.game.playerState.exp);
		p.key(53);
		p.frames(16);
		assertEquals("the story after the battle", 8, Phone.get(p.game.mapScreen, "state"));
		// The beaten enemy's event is gone from the map.
		assertEquals(-1, p.game.worldData.findEvent(5, 6));

		p = battle(MapTest.onMap(), 5, 5);
		p.game.playerState.exp = 90;
		p.game.battleScreen.removeUnit(6);
		p.game.battleScreen.removeUnit(5);
		// Called directly with no enemies left, the turn check reports the win; 90 exp plus the 28
		// it pays is enough for level 2.
		p.game.battleScreen.isTurnOver();
		assertTrue(p.frame().contains("罗兰等级1--2！"));
		assertEquals(2, p.game.playerState.level);
	}

	@Test
	public void lossAndSurrenderEndTheDream() throws Exception {
		Phone p = battle(MapTest.onMap(), 5, 5);
		// Up to surrender, 5, then 5 again confirms it.
		p.key(-6, -1, 53);
		p.key(53);
		assertTrue(p.frames(19).contains("我的梦想\n破灭了. . . . . ."));
		p.key(-7);
		p.frames(1);

		p = battle(MapTest.onMap(), 5, 5);
		p.game.battleScreen.removeUnit(1);
		// Unit 0 left as a single member with 1 HP falls to the enemy's first strike, losing the
		// whole army.
		p.game.playerState.itemValues[0] = 1;
		p.game.playerState.itemBase[0] = 1;
		p.key(53, 53, 54, 53);
		waitWhile(p, 2);
		p.key(-2, 53);
		endTurn(p);
		assertTrue(p.frame().contains("全军覆没"));
		p.key(53);
		p.frames(19);
	}

	@Test
	public void lastBattleWonShowsTheEnding() throws Exception {
		Phone p = MapTest.onMap();
		MapTest.learnFire(p);
		// Mask 31 opens the regions needed to stand next to the last enemy on (26, 4).
		p.game.mapScreen.regionMask = 31;
		battle(p, 26, 4);
		BattleScreen b = p.game.battleScreen;
		assertEquals(11, p.game.enemyState.itemTypes[0]);
		b.removeUnit(6);
		b.removeUnit(7);
		// Stack 5, of type 11, is left with one member of 1 HP, so a single spell finishes the
		// battle.
		p.game.enemyState.itemValues[0] = 1;
		p.game.enemyState.itemBase[0] = 1;
		endTurn(p);
		// cellCols and cellRows give where stack 5 stands after its move, and the cursor is put
		// there.
		int x = b.cellCols[5], y = b.cellRows[5];
		b.cursor.cursorX = x;
		b.cursor.cursorY = y;
		// Menu, down to magic, open the list, pick fire and cast it on the cursor.
		p.key(-6, -2, 53, 53, 53);
		for (long end = deadline(); System.currentTimeMillis() < end && !p.game.dialogOpen; ) {
			Thread.sleep(5);
			p.frame();
		}
		p.key(53);
		p.frames(18);
		String shown = "";
		// Up to 2000 frames are allowed for the ending to scroll to its last line.
		for (int i = 0; i < 2000 && !shown.contains("～  终  ～"); i++) shown = p.frame();
		assertTrue(shown.contains("～  终  ～"));
		p.key(-7);
		p.frames(1);
	}
}
