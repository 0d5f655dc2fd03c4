/*
 * Plays fresh games from the map through towns, recruiting and selling, the army screen, the save
 * record and the sound switch, reading the map screen's private fields through Phone.get. The save
 * test deletes the record store first so continuing finds nothing, then scrambles static turn
 * count and owned mask so the continued game must restore them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** Towns and recruiting, the army, save and continue, sound. */
public class TownTest {

	static MapScreen map(Phone p) {
		return p.game.mapScreen;
	}

	@Test
	public void townIsTakenThenRecruitsAndSells() {
		Phone p = MapTest.onMap();
		MapTest.walk(p, 52, 56, 56, 56, 56, 56, 54, 54, 54, 56);
		assertEquals(0, p.game.worldData.townUntaken[1]);
		assertEquals(1, Phone.get(map(p), "state"));
		MapTest.endTurn(p);
		assertEquals("two towns pay", 45, map(p).resources[0]);
		p.key(53);
		MapTest.place(p, 1, 5);
		MapTest.walk(p, 56);
		assertEquals("home town opens the unit screen", 7, Phone.get(map(p), "state"));
		assertTrue(p.key(-4).contains("长枪兵"));
		assertTrue("locked types are skipped", p.key(-4).contains("步兵"));
		assertTrue(p.key(-3).contains("长枪兵"));
		String stats = p.key(48);
		assertTrue(stats, stats.contains("物理防御\n3\n魔法防御\n1"));
		p.key(48, -4);
		p.key(53);
		assertEquals(10, Phone.get(map(p), "state"));
		p.key(50, 50);
		assertEquals(2, Phone.get(map(p), "tradeAmount"));
		p.key(52, 50, 50);
		// The pool holds 18 but 45 gold at 3 each buys only 15, so buying leaves 25 units, 0 gold
		// and 3 recruits; selling 4 then pays 12 gold and returns them to the pool.
		assertEquals("18 recruits, 45 gold at 3", 15, Phone.get(map(p), "tradeAmount"));
		p.key(53);
		assertEquals(25, p.game.playerState.sumItemBonus(0));
		assertEquals(0, map(p).resources[0]);
		assertEquals(3, map(p).recruits[0]);
		p.key(53, -7);
		p.key(50, 50, 50, 50, 53);
		assertEquals(21, p.game.playerState.sumItemBonus(0));
		assertEquals(12, map(p).resources[0]);
		assertEquals(7, map(p).recruits[0]);
		p.key(-7);
		assertEquals(1, Phone.get(map(p), "state"));
	}

	@Test
	public void tradeIsLimitedByPoolAndEveryResource() {
		Phone p = MapTest.onMap();
		MapTest.place(p, 1, 5);
		MapTest.walk(p, 56);
		map(p).resources[0] = 100;
		p.key(-4, 53);
		p.key(52, 50);
		// The type bought here costs wood, so with none the amount stays 0; with 2 wood it reaches
		// 2, then all 7 are sold: gold 100 - 10 + 35 = 125 and wood 0 + 7.
		assertEquals("no wood", 0, Phone.get(map(p), "tradeAmount"));
		map(p).resources[1] = 2;
		p.key(-7, -7, 50, 50, 50);
		assertEquals("2 wood", 2, Phone.get(map(p), "tradeAmount"));
		p.key(53, -4, 53, -7, 50, 50, 50, 50, 50, 50, 50, 50, 53);
		assertEquals("5 held and 2 bought are sold", 0, p.game.playerState.sumItemBonus(1));
		assertEquals(125, map(p).resources[0]);
		assertEquals(7, map(p).resources[1]);
	}

	@Test
	public void saveValuesStopAtThe93ByteEdge() {
		GameCanvas c = new Phone().canvas;
		// Offsets 0x5b and 0x5c are 91 and 92 of the 93-byte record: the wider value at 92 keeps
		// only its low byte, and byte 93 reads as 0.
		c.writeValue(0x0102, 0x2001005b, 0);
		assertEquals(0x0102, c.readValue(0x2001005b, 0));
		c.writeValue(0x01020304, 0x4001005c, 0);
		assertEquals("one byte is left", 4, c.readValue(0x4001005c, 0));
		assertEquals(4, c.readByte(0x1001005c));
		assertEquals(0, c.readValue(0x1001005d, 0));
		// Entry 3 of two-byte values based at 5 starts at 5 + 3 × 2 = 11, where the low byte 0x06
		// lands.
		c.writeValue(0x0506, 0x20040005, 3);
		assertEquals("entry 3 of 2 bytes", 0x06, c.readByte(0x1001000b));
		assertEquals(0x0506, c.readValue(0x20040005, 3));
	}

	@Test
	public void armyMovesUnitsAndRefusesOtherTypes() {
		Phone p = MapTest.onMap();
		Hero army = p.game.playerState;
		p.key(-6, -2, -2, -2);
		assertTrue(p.key(53).contains("步兵"));
		p.key(-6, -2, -2, -6, 54, 54, 54);
		// The split moves 3 of the 10 in the first stack into empty slot 2, leaving 7; moving them
		// all back empties the slot to type 31.
		assertEquals(7, Phone.get(map(p), "selectedValue"));
		p.key(-6);
		assertEquals(7, army.itemValues[0]);
		assertEquals(0, army.itemTypes[2]);
		assertEquals(3, army.itemValues[2]);
		p.key(-1, -1, -6, -2);
		assertTrue(p.key(-6).contains("不同种族\n不能合流"));
		p.key(53, -2, -6, 52, 52, 52, 52, 52, 52, 52, -6);
		assertEquals(10, army.itemValues[0]);
		assertEquals("emptied", 31, army.itemTypes[2]);
		p.key(-7);
		assertEquals(1, Phone.get(map(p), "state"));
	}

	@Test
	public void saveThenContinueRestoresTheGame() throws Exception {
		RecordStore.deleteRecordStore("heroes_v7");
		Phone p = MenuTest.menu();
		assertTrue("no save", p.key(-2, 53).contains("没有存档"));
		p.key(53, -1, 53);
		p.frames(17);
		p.key(-7);
		p.frames(16);
		p.frame();
		while (p.game.dialogOpen) p.key(53);
		MapTest.walk(p, 52, 56, 56, 56, 56, 54);
		p.key(53, -6, -1, -1, -1);
		assertTrue(p.key(53).contains("记录完毕\n请继续游戏"));
		assertEquals(93, RecordStore.openRecordStore("heroes_v7", false).getRecord(1).length);
		p.key(53);
		assertTrue(p.key(53).contains("发现从前的存档\n要覆盖吗？"));
		assertTrue(p.key(53).contains("记录完毕"));

		// These statics survive between games, so they are set wrong here and must come back from
		// the record.
		MapScreen.turnCount = 9;
		Hero.ownedMask = 0;
		Phone q = MenuTest.menu();
		q.key(-2, 53);
		q.frames(16);
		assertEquals(1, q.game.mapScreen.x);
		assertEquals(4, q.game.mapScreen.y);
		assertEquals(1, MapScreen.turnCount);
		assertEquals(6, q.game.mapScreen.moveBudget);
		assertEquals(35, q.game.mapScreen.resources[0]);
		assertEquals(5, q.game.playerState.getStat(1));
		assertEquals(5, q.game.playerState.itemValues[1]);
		assertFalse(q.game.worldData.isClear(6));
		assertTrue(q.frame().contains("体力6"));
	}

	@Test
	public void soundItemSwitchesLabelAndTune() {
		Phone p = MapTest.onMap();
		Sound tune = (Sound) Phone.get(p.game.tuneSound, "sound");
		assertEquals(Sound.SOUND_PLAYING, tune.getState());
		// The menu's sound item toggles both the label and the tune's state.
		p.key(-6, -1, -1);
		assertTrue(p.key(53).contains("声音 关"));
		assertEquals(Sound.SOUND_STOPPED, tune.getState());
		assertTrue(p.key(53).contains("声音 开"));
		assertEquals(Sound.SOUND_PLAYING, tune.getState());
	}
}
