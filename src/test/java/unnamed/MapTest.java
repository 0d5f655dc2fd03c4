/*
 * Exercises the new game and the world map through the Phone harness. Helpers start a game from
 * the main menu, skip the story and tutorial dialogs, set the hero's position with place() and
 * walk paths drawn with the keypad. Tests then read MapScreen, MapView, LevelData and Hero fields
 * after each key or frame. Some of that state is static, such as Hero.unlockMask and
 * MapScreen.turnCount, so it outlives a Phone unless a new game resets it, which the last tests
 * check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The new game and the world map. */
public class MapTest {

	/** Starts a new game from the main menu and skips the story: the map with "day 1" open. */
	static Phone newGame() {
		return startFromMenu(MenuTest.menu());
	}

	/** Picks the main menu's first item, new game, and skips the story. */
	static Phone startFromMenu(Phone p) {
		// Seventeen frames bring up the story, the right soft key skips it, and sixteen more reach
		// the day 1 screen.
		p.key(53);
		p.frames(17);
		p.key(-7);
		p.frames(16);
		p.frame();
		return p;
	}

	/** Walks onto the fire book from (2, 4) and closes its dialog: spell 0 is learned. */
	static void learnFire(Phone p) {
		place(p, 2, 4);
		// One step right from (2, 4) lands on the book.
		walk(p, 54);
		p.key(53);
	}

	/** A new game on the map with the opening dialogs closed. */
	static Phone onMap() {
		Phone p = newGame();
		while (p.game.dialogOpen) p.key(53);
		return p;
	}

	/** Lays a path with the keys, walks it with 5, and returns what shows when the hero stops. */
	static String walk(Phone p, int... keys) {
		p.key(keys);
		String shown = p.key(53);
		// pathIndex stays at 0 or above while the hero walks; 40 frames cap the wait.
		for (int i = 0; i < 40 && p.game.mapScreen.pathIndex >= 0; i++) shown = p.frame();
		return shown;
	}

	static void place(Phone p, int x, int y) {
		p.game.mapScreen.x = x;
		p.game.mapScreen.y = y;
		// 12 is the stamina a day starts with, and resetting the path drops any path drawn from
		// the old spot.
		p.game.mapScreen.moveBudget = 12;
		p.game.mapScreen.resetPath();
	}

	static String endTurn(Phone p) {
		// with stamina left the menu opens on its first item
		p.key(-6);
		if (p.game.mapScreen.moveBudget > 0) p.key(-2);
		return p.key(53);
	}

	@Test
	public void newGameShowsStoryDayOneAndTutorialsOnce() {
		Phone p = MenuTest.menu();
		p.key(53);
		assertTrue(p.frames(17).contains("魔界之门再次开启"));
		p.key(-7);
		p.frames(16);
		assertTrue(p.frame().contains("第 1 天 开始"));
		// Each tutorial page appears once, and 5 turns to the next one.
		assertTrue(p.key(53).contains("按 2468 移动\n按 5 确定移动\n左软键打开菜单\n按 0 查看资源"));
		assertTrue(p.key(53).contains("按方向键移动地图\n现在只能在亚瑟森林\n活动，随着你的前进\n将能到达新的区域"));
		p.key(53);
		assertFalse(p.game.dialogOpen);
		assertTrue(endTurn(p).contains("第 2 天 开始"));
		p.key(53);
		assertFalse(p.game.dialogOpen);
	}

	@Test
	public void arrowsScrollPathCostsAndWalkSpendsStamina() {
		Phone p = onMap();
		MapView view = p.game.worldRenderer;
		// Fourteen presses right try to scroll past the open area, but the view stops where region
		// 4 begins.
		p.key(-4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4);
		assertEquals("region 4 stops the view", 11, view.originX);
		p.key(-3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -7);
		assertEquals(0, view.originX);
		// Keys 8 and 6 lay two steps at one stamina each, leaving 10 of 12.
		assertTrue(p.key(56, 54).contains("体力10"));
		// With no keys, walk() follows the path already laid.
		walk(p);
		assertEquals(2, p.game.mapScreen.x);
		assertEquals(1, p.game.mapScreen.y);
		assertTrue(p.frame().contains("体力10"));
		// Key 0 lists gold 35 and three empty resources; a second press closes the list.
		assertTrue(p.key(48).endsWith("35\n0\n0\n0"));
		assertFalse(p.key(48).contains("35"));
	}

	@Test
	public void pathsRefuseImpassableEventsOnTheWayAndTooLong() {
		Phone p = onMap();
		MapView view = p.game.worldRenderer;
		p.key(54, 54, 54);
		assertEquals("the gold on (3, 0) may only end a path", 3, view.cursorX);
		p.key(52, 52, 52, 52, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56);
		// Stamina runs out after twelve steps, so the extra presses leave the cursor where it is.
		assertEquals("12 stamina, 12 steps", 11, view.cursorY);
		assertTrue(p.frame().contains("体力0"));
		place(p, 11, 1);
		p.key(54);
		// The river stops the cursor from leaving (11, 1).
		assertEquals("the river", 11, view.cursorX);
		place(p, 5, 13);
		// A single step south from (5, 13) costs 2 stamina.
		assertTrue(p.key(56).contains("体力10"));
		place(p, 4, 3);
		// Three steps at one stamina each may cross a story event without stopping.
		assertTrue("a story may lie on the way", p.key(54, 56, 56).contains("体力9"));
	}

	@Test
	public void regionIsAnnouncedOnceAndOpensTheView() {
		Phone p = onMap();
		p.key(-2, -2, -2, -2, -2, -2, -2, -2);
		assertEquals(6, p.game.worldRenderer.originY);
		place(p, 5, 12);
		assertTrue(walk(p, 56, 56).contains("到达 大沙漠！"));
		p.key(53);
		assertFalse(walk(p, 56).contains("到达"));
		// Once the desert is reached, the view scrolls one row further than the 6 it stopped at
		// before.
		p.game.worldRenderer.setOrigin(0, 6);
		p.key(-2);
		assertEquals(7, p.game.worldRenderer.originY);
	}

	@Test
	public void pickupsAddResourcesAndLeaveTheMap() {
		Phone p = onMap();
		LevelData world = p.game.worldData;
		assertTrue(walk(p, 54, 54).contains("捡到金子 50 。"));
		// The 50 picked up are added to the starting 35.
		assertEquals(85, p.game.mapScreen.resources[0]);
		assertFalse(world.isClear(0));
		assertEquals(-1, world.findEvent(3, 0));
		p.key(53);
		assertTrue(walk(p, 52, 56, 52, 56).contains("捡到木材 10 。"));
		p.key(53);
		assertTrue(walk(p, 54, 54).contains("捡到铁矿 8 。"));
		p.key(53);
		assertTrue(walk(p, 54, 54).contains("捡到宝石 5 。"));
		assertEquals(10, p.game.mapScreen.resources[1]);
		assertEquals(8, p.game.mapScreen.resources[2]);
		assertEquals(5, p.game.mapScreen.resources[3]);
	}

	@Test
	public void mineIsTakenOnceAndPaysEachTurn() {
		Phone p = onMap();
		assertTrue(walk(p, 56, 54, 54, 54, 54, 54, 54, 56).contains("占领金子矿\n每天加2金子！"));
		p.key(53, 53);
		assertEquals(0, p.game.worldData.mineUntaken[1]);
		endTurn(p);
		assertEquals(45, p.game.mapScreen.resources[0]);
		p.key(53);
		// Walking back over the taken mine announces nothing.
		assertFalse(walk(p, 50, 56).contains("占领"));
	}

	@Test
	public void artifactsChangeStatsAndBooksUnlockSpells() {
		Phone p = onMap();
		Hero hero = p.game.playerState;
		assertEquals(3, hero.getStat(1));
		assertTrue(walk(p, 52, 56, 56, 56, 56, 54).contains("获得国王之剑 ！\n 已替换原来装备 "));
		// The sword adds 2 to attack, from 3 to 5.
		assertEquals(5, hero.getStat(1));
		hero.equip(2);
		assertEquals("a weaker sword is dropped", 0, hero.equip(0));
		p.key(53);
		place(p, 2, 4);
		assertTrue(walk(p, 54).contains("获得火之契约书！"));
		assertEquals(1, Hero.unlockMask & 1);
	}

	@Test
	public void storyShowsSpeakersPageByPageThenGoesOn() {
		Phone p = onMap();
		String page = walk(p, 52, 56, 56, 56, 54, 54, 54, 54, 54, 56);
		assertTrue(page, page.contains("副官") && page.contains("大人，魔王的军队已\n经占领了亚瑟森林以"));
		assertTrue(p.key(53).contains("东。"));
		assertTrue(p.key(53).contains("罗兰"));
		p.key(53);
		assertTrue(p.key(53).contains("兵前进。"));
		p.key(53);
		assertTrue(p.frame().contains("体力2"));
		// 35 gold plus the 100 the story gives.
		assertEquals("the gift that follows the story", 135, p.game.mapScreen.resources[0]);
		assertEquals(-1, p.game.worldData.findEvent(5, 4));
	}

	@Test
	public void unlockAndTileChange() {
		Phone p = onMap();
		MapScreen map = p.game.mapScreen;
		walk(p, 52, 56, 56, 56, 54, 54, 54, 54, 54, 54, 54, 56);
		// The story on the way sets the map's unlock mask to 7.
		assertEquals(7, map.unlockMask);
		place(p, 9, 3);
		walk(p, 56);
		// The view pans to show the changing tile, turns it into tile 6 within ten frames, and
		// returns to originX 5 within thirty more.
		assertEquals(8, p.game.worldRenderer.originX);
		for (int i = 0; i < 10; i++) p.frame();
		assertEquals(6, p.game.worldRenderer.getTile(12, 7));
		for (int i = 0; i < 30; i++) p.frame();
		assertEquals(5, p.game.worldRenderer.originX);
		assertTrue(p.frame().contains("体力"));
		assertEquals(-1, p.game.worldData.findEvent(9, 4));
	}

	@Test
	public void endTurnPaysGrowsRecruitsAndRefills() {
		Phone p = onMap();
		MapScreen map = p.game.mapScreen;
		assertEquals(18, map.recruits[0]);
		p.game.playerState.mana = 0;
		walk(p, 52, 56, 56, 56);
		assertTrue(endTurn(p).contains("第 2 天 开始"));
		// The new day refills stamina to 12, brings gold from 35 to 40 and mana from 0 to 4.
		assertEquals(12, map.moveBudget);
		assertEquals(40, map.resources[0]);
		assertEquals(4, p.game.playerState.mana);
		assertEquals(18, map.recruits[0]);
		p.key(53);
		// turnCount is static; setting it to 7 makes the next day day 8, when recruits of the
		// first type grow from 18 to 26.
		MapScreen.turnCount = 7;
		endTurn(p);
		assertEquals("day 8", 26, map.recruits[0]);
		assertEquals("type 2 is locked", 0, map.recruits[2]);
	}

	@Test
	public void heroStatusShowsLevelStatsAndArtifacts() {
		Phone p = onMap();
		walk(p, 52, 56, 56, 56, 56, 54);
		p.key(53, -6, -2, -2);
		String status = p.key(53);
		assertTrue(status, status.contains("等级1") && status.contains("经验0") && status.contains("攻击5"));
		assertTrue(status, status.contains("国王之剑 +2"));
		p.key(-7);
		assertTrue(p.frame().contains("体力"));
	}

	@Test
	public void newGameAfterAGameStartsFromTheSameValues() throws Exception {
		Phone p = onMap();
		MapScreen map = p.game.mapScreen;
		String start = Arrays.toString(map.resources) + Arrays.toString(map.recruits) + Hero.unlockMask + p.game.playerState.exp;
		// The baseline a fresh game must reproduce: resources, recruits, unlock mask and exp.
		assertEquals("[35, 0, 0, 0][18, 11, 0, 0, 0, 0, 0]00", start);
		place(p, 1, 1);
		walk(p, 56);
		p.key(53);
		learnFire(p);
		BattleTest.battle(p, 5, 5);
		p.game.battleScreen.removeUnit(6);
		p.game.battleScreen.removeUnit(5);
		p.game.battleScreen.isTurnOver();
		p.key(53);
		p.frames(16);
		while (p.game.dialogOpen) p.key(53);
		endTurn(p);
		p.key(53);
		assertTrue(map.resources[1] > 0 && map.recruits[1] > 0 && Hero.unlockMask != 0 && p.game.playerState.exp > 0);
		// Leaving through the menu's last item returns to the main menu on the same Phone, where a
		// new game is started.
		p.key(-6, -1, 53, 53);
		p.frames(1);
		startFromMenu(p);
		assertEquals(start, Arrays.toString(map.resources) + Arrays.toString(map.recruits) + Hero.unlockMask + p.game.playerState.exp);
	}

	@Test
	public void onlyTheStepsWalkedToAnEventAreCharged() {
		Phone p = onMap();
		place(p, 1, 5);
		walk(p, 56);
		// The step onto the town costs 1 from 12; closing the town and walking on the spot opens
		// it again for nothing.
		assertEquals("the town's tile costs 1", 11, p.game.mapScreen.moveBudget);
		p.key(-7);
		walk(p);
		p.key(-7);
		walk(p);
		assertEquals("5 on the town opens it for nothing", 11, p.game.mapScreen.moveBudget);
	}

	@Test
	public void leaveAsksThenReturnsToMenu() {
		Phone p = onMap();
		p.key(-6, -1);
		// Up from the first item reaches leave, which asks before going back to the main menu.
		assertTrue(p.key(53).contains("要退出游戏吗？"));
		p.key(53);
		p.frames(1);
	}
}
