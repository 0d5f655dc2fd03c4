/*
 * Checks the title screen and main menu via the Phone helper: start and exit tests use the shared
 * emulator-booted game, the others play fresh games by key codes and read the text each painted
 * frame draws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Gamelet;

/** Start, main menu, help, about, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@Test
	public void startShowsTitleLogoAndBlinkingPrompt() {
		Phone.boot();
		// Boot logs each state the live scene passes, skipping repeats, so the tail shows 60, 61,
		// 62 before 0.
		assertEquals(" 60 61 62 0", Phone.titleStates.substring(Phone.titleStates.indexOf(" 60")));
		GameScreen live = (GameScreen) Phone.get(Phone.live, "scene");
		assertEquals(26, live.worldData.eventCount);
		assertTrue("lights blink", Phone.lightsBlinked);
		assertTrue("the tune plays", Phone.tunePlaying);
		// a resume after a pause, as after a call, keeps the one running game
		Gamelet.instance.startApp();
		assertSame(Phone.live, Gamelet.instance.canvas);

		Phone p = new Phone();
		p.frames(0);
		int prompts = 0;
		// The prompt shows in four of eight frames, so it blinks rather than stays.
		for (int i = 0; i < 8; i++)
			if (p.frame().contains("按任意键开始")) prompts++;
		assertEquals(4, prompts);
	}

	/** A fresh game on the main menu. */
	static Phone menu() {
		Phone p = new Phone();
		p.frames(0);
		p.key(50);
		p.frames(1);
		return p;
	}

	@Test
	public void menuMarkMovesAndStopsAtTheEnds() {
		Phone p = menu();
		assertTrue(p.frame().contains("新的开始\n继续征程\n游戏说明\n关  于\n退出游戏"));
		// Six downs from 0 stop at index 4, the fifth and last item.
		p.key(-2, -2, -2, -2, -2, -2);
		assertEquals(4, Phone.get(p.game, "menuIndex"));
		p.key(-1);
		assertEquals(3, Phone.get(p.game, "menuIndex"));
		p.key(-1, -1, -1, -1, -1);
		assertEquals(0, Phone.get(p.game, "menuIndex"));
	}

	@Test
	public void helpTurnsPagesAndStopsAtFirstAndLast() {
		Phone p = menu();
		// Third item, help, is state 4; -4 and 54 turn forward and stop at page 3, -3 and 52 turn
		// back and stop at page 1.
		p.key(-2, -2, 53);
		String page = p.frame();
		assertEquals(4, p.game.state);
		assertTrue(page, page.contains("【地图】") && page.contains("(1/3)"));
		page = p.key(-4);
		assertTrue(page, page.contains("【战斗】") && page.contains("(2/3)") && !page.contains("【地图】"));
		page = p.key(54, 54, 54);
		assertTrue(page, page.contains("【城镇】") && page.contains("(3/3)"));
		page = p.key(-3, 52, 52, 52);
		assertTrue(page, page.contains("【地图】") && page.contains("(1/3)"));
		p.key(-7);
		p.frames(1);
	}

	@Test
	public void aboutShowsItsPanel() {
		Phone p = menu();
		p.key(-2, -2, -2, 53);
		assertTrue(p.frame().contains("版本：V1.0"));
		p.key(-7);
		p.frames(1);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.boot();
		int[] keys = {50, -2, -2, -2, -2, 53};
		for (int k : keys) {
			// The live canvas runs its own loop, so each key waits until that loop takes it and a
			// little more before the next.
			Phone.live.keyPressed(k);
			while (Phone.live.lastKey == k) Thread.sleep(5);
			Thread.sleep(150);
		}
		for (long end = System.currentTimeMillis() + 5000; !destroyed() && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		assertTrue(destroyed());
	}

	private boolean destroyed() {
		return (Boolean) Phone.get(Gamelet.instance, "destroyed");
	}
}
