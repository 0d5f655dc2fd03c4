import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes the game's nine data files into the folder given as the first argument, in the layout
 * that the order of the reads in the game's code fixes. The art is missing, so every picture and
 * tile block is a flat placeholder colour.
 * Run: java tools/MakeData.java target/data (the build runs it before packaging).
 */
public class MakeData {

	// terrain block ids of the map, with their move cost (0 = impassable)
	static final int GRASS = 0, ROAD = 1, SAND = 2, FOREST = 3, WATER = 4, MOUNTAIN = 5, BRIDGE = 6, DIRT = 47;

	// 32 x 32 map: . grass, = road, : sand, T forest, ~ water, ^ mountain
	static final String[] MAP = new String[32];
	static {
		for (int y = 0; y < 32; y++) {
			StringBuilder row = new StringBuilder();
			for (int x = 0; x < 32; x++) {
				char c = '.';
				if (y < 14 && x == 12) c = '~'; // the river; its bridge is an event
				else if (y < 12 && x >= 19) c = '='; // the holy land
				else if (y == 12 && x >= 19) c = '^';
				else if (y >= 14 && x == 14) c = '^';
				else if (y == 14 && x >= 12 && x < 14) c = '^';
				else if (y >= 14 && x < 14) c = ':'; // the desert
				else if (y >= 24) c = 'T'; // the forest
				row.append(c);
			}
			MAP[y] = row.toString();
		}
	}

	// events: y, x, type, value; the last EXTRAS are follow-ups on the tile of an earlier event
	static final int[][] EVENTS = {
		{0, 3, 1, 0}, // gold
		{2, 1, 2, 0}, // wood
		{2, 3, 3, 0}, // iron
		{2, 5, 4, 0}, // gems
		{0, 7, 5, 0}, // wood mine
		{2, 7, 5, 1}, // gold mine
		{4, 1, 6, 0}, // sword
		{4, 3, 6, 1}, // fire book
		{4, 5, 8, 0}, // story
		{4, 7, 9, 0}, // unlock archers
		{4, 9, 10, 0}, // mend the bridge
		{6, 1, 12, 0}, // home town, taken from the start
		{6, 3, 12, 1}, // town
		{6, 5, 7, 0}, // first battle
		{16, 20, 7, 1}, // battle in the plain
		{5, 26, 7, 45}, // the last battle
		{20, 5, 4, 1}, // gems in the desert
		{28, 20, 1, 1}, // gold in the forest
		{18, 24, 12, 2}, // town in the plain
		{14, 18, 6, 2}, // boots
		{18, 17, 9, 2}, // unlock 剑士 in the plain
		{13, 29, 9, 3}, // unlock 祭司 in the plain
		{27, 18, 9, 4}, // unlock 骑士 in the forest
		{2, 22, 9, 5}, // unlock 天使 in the holy land
		{21, 21, 5, 2}, // iron mine in the plain
		{25, 20, 5, 3}, // gem mine in the forest
		{4, 5, 9, 1}, // follow-up of the story: a gift of gold
		{6, 5, 8, 1}, // follow-up of the first battle: a story
	};
	static final int EXTRAS = 2;

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();
		write(dir, "x", world());
		write(dir, "f", armies());
		write(dir, "t", stories());
		write(dir, "h", text(new String[] {
			"【地图】", "2468 移动光标", "5 沿路径前进", "0 查看资源", "方向键卷动地图", "左软键 菜单", "右软键 回主角",
			"【战斗】", "方向键移动光标", "5 指令菜单", "1 下一个部队", "3 部队状态", "左软键 菜单", "",
			"【城镇】", "左右 选择兵种", "0 兵种性能", "5 招募士兵", "上下 调整数量", "右软键 出售", "" }));
		write(dir, "b", text(new String[] {
			"魔界之门再次开启", "魔王的军队", "侵入了亚瑟王国", "", "年轻的骑士罗兰", "奉命出征",
			"从亚瑟森林出发", "去夺回圣域" }));
		write(dir, "e", text(new String[] {
			"魔王被打败了", "圣域重归光明", "", "罗兰回到王国", "人们欢呼着", "迎接英雄归来" }));
		picture(dir, "l.png", 118, 80, 0x203060);
		picture(dir, "l2.png", 60, 24, 0xd0a020);
		picture(dir, "c.png", 128, 70, 0x604020);
	}

	static void write(File dir, String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}

	static void picture(File dir, String name, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ImageIO.write(img, "png", new File(dir, name));
	}

	/** "/x": offsets, level, three tile sets, map, sounds, hero and unit tables, dialog rows. */
	static byte[] world() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1); // one offset, 0: the level follows the header
		out.writeInt(0);

		// section sizes, 1..12: gold, wood, iron, gems, mines, artifacts, battles, stories,
		// unlock and gifts, tile changes, (11 unused), towns
		int[] sizes = {2, 1, 1, 2, 4, 3, 46, 2, 6, 1, 0, 3};
		out.writeByte(12);
		out.writeShort(EVENTS.length - EXTRAS);
		out.writeShort(EXTRAS);
		for (int i = 0; i < 12; i++) {
			out.writeByte(sizes[i]);
			out.writeByte(0);
		}
		byte[] cost = new byte[64];
		cost[GRASS] = 1;
		cost[ROAD] = 1;
		cost[SAND] = 2;
		cost[FOREST] = 2;
		cost[BRIDGE] = 1;
		out.writeShort(64);
		out.write(cost);
		for (int[] e : EVENTS)
			for (int v : e)
				out.writeByte(v);
		// 7: enemy army record in /f and the unit drawn on the map; entries 0, 1 and 45 are used
		byte[] army = new byte[46], unit = new byte[46];
		for (int i = 0; i < 46; i++) {
			army[i] = 1;
			unit[i] = 7;
		}
		army[1] = 2;
		unit[1] = 8;
		army[45] = 3;
		unit[45] = 11;
		out.write(army);
		out.write(unit);
		out.write(new byte[] {50, 80}); // 1 gold
		out.write(new byte[] {10}); // 2 wood
		out.write(new byte[] {8}); // 3 iron
		out.write(new byte[] {5, 6}); // 4 gems
		out.write(new byte[] {1, 0, 2, 3, 1, 1, 1, 1}); // 5 mines: resource, then not yet taken
		out.write(new byte[] {0, 1, 1}); // 12 towns: the first is home, taken
		out.write(new byte[] {0, 1}); // 8 story groups in /t
		out.write(new byte[] {0, 12, 9}); // 6 artifacts
		out.write(new byte[] {7, 12, BRIDGE, WATER}); // 10 tile change: y, x, new, old
		out.write(new byte[] {2, 100, 3, 4, 5, 6}); // 9 unlock archers, 100 gold, unlock 3 to 6

		// map tiles: a flat colour per terrain
		int[] terrain = new int[48];
		for (int i = 0; i < 48; i++)
			terrain[i] = 0xf777;
		terrain[GRASS] = 0xf6b5;
		terrain[ROAD] = 0xfcb8;
		terrain[SAND] = 0xfed8;
		terrain[FOREST] = 0xf373;
		terrain[WATER] = 0xf36c;
		terrain[MOUNTAIN] = 0xf865;
		terrain[BRIDGE] = 0xf953;
		terrain[DIRT] = 0xfba7; // the battle board draws it beside road as ground
		tiles(out, terrain);
		// units: 4 blocks for each of the seven recruits (used, side), then 2 for each enemy kind;
		// the player's side is light, the enemy's dark
		int[] units = new int[44];
		int[] hue = {0x00f, 0x0af, 0x0fa, 0x0f0, 0xaf0, 0xfa0, 0xfff, 0x80f, 0x5a2, 0xa72, 0x2a8, 0xf22, 0x822, 0xa52, 0x885};
		for (int i = 0; i < 44; i++) {
			int kind = i < 28 ? i >> 2 : 7 + ((i - 28) >> 1);
			boolean enemy = i < 28 ? (i & 1) == 1 : true;
			int c = hue[kind];
			if (enemy) c = (c >> 1) & 0x777;
			units[i] = 0xf000 | c;
		}
		tiles(out, units);
		// interface and objects; half see-through where they lie over the map or a unit
		int[] marks = new int[44];
		for (int i = 0; i < 44; i++)
			marks[i] = 0xfd22; // the hero
		marks[0] = marks[1] = 0x8fff; // path
		marks[15] = 0xfeee; // town not yet taken
		marks[18] = 0xf0c0; // taken
		marks[19] = 0xf808; // mine not yet taken
		marks[20] = 0xff0f; // artifact
		marks[21] = 0xffd0; // gold
		marks[22] = 0xf840; // wood
		marks[23] = 0xf999; // iron
		marks[24] = 0xf0ff; // gems
		marks[25] = marks[26] = marks[27] = 0xfda8; // frame
		marks[28] = 0x8f80; // arrow
		marks[29] = 0x0000;
		marks[30] = 0x8888; // has acted
		for (int i = 31; i < 43; i++) {
			int[] spell = {0xf40, 0x8cf, 0xff4};
			marks[i] = ((i - 31) & 2) == 0 ? 0xa000 : 0xf000; // flight, then hit
			marks[i] |= spell[(i - 31) >> 2];
		}
		marks[43] = 0x8ff0; // battle cursor
		tiles(out, marks);

		out.writeByte(32);
		out.writeByte(32);
		for (String row : MAP)
			for (int x = 0; x < 32; x++)
				out.writeByte(blockOf(row.charAt(x)));

		// sounds 3 (attack) and 4 (tune): a few placeholder bytes of tone data
		for (int id = 3; id <= 4; id++) {
			byte[] tone = {2, 74, 58, (byte) (id << 4), 0, 0};
			out.writeInt(tone.length);
			out.write(tone);
		}

		// hero classes: 0 the hero, 1 the enemy generals; rows mana, attack, defence, magic
		// attack, magic defence, stamina; base values, then per level
		out.writeByte(2);
		out.write(new byte[] {20, 0, 2, 1, 2, 1, 3, 1, 2, 1, 12, 0});
		out.write(new byte[] {5, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0});

		// units: hp, slot, kind, attack, defence, magic attack, magic defence, range, aux, move,
		// exp paid, weekly growth, gold, wood, iron, gems
		int[][] kinds = {
			{10, 0, 0, 4, 2, 0, 1, 1, 0, 3, 5, 8, 3, 0, 0, 0},
			{14, 0, 0, 6, 3, 0, 1, 1, 0, 3, 8, 6, 5, 1, 0, 0},
			{10, 0, 0, 5, 1, 0, 1, 3, 0, 2, 8, 5, 6, 2, 0, 0},
			{20, 0, 0, 8, 5, 0, 2, 1, 0, 3, 12, 4, 10, 0, 2, 0},
			{12, 0, 1, 0, 2, 8, 4, 3, 0, 2, 12, 3, 10, 0, 0, 1},
			{30, 0, 0, 10, 6, 0, 3, 1, 0, 5, 20, 2, 20, 0, 3, 0},
			{50, 0, 0, 15, 10, 0, 8, 1, 0, 6, 40, 1, 40, 0, 0, 5},
			{8, 0, 0, 4, 1, 0, 1, 1, 0, 4, 4, 0, 0, 0, 0, 0},
			{25, 0, 0, 5, 6, 0, 2, 1, 0, 2, 10, 0, 0, 0, 0, 0},
			{15, 0, 0, 6, 4, 0, 2, 1, 0, 3, 8, 0, 0, 0, 0, 0},
			{15, 0, 1, 0, 2, 6, 4, 2, 0, 3, 10, 0, 0, 0, 0, 0},
			{60, 0, 0, 14, 8, 0, 8, 2, 0, 4, 60, 0, 0, 0, 0, 0},
			{18, 0, 0, 7, 3, 0, 2, 1, 0, 5, 10, 0, 0, 0, 0, 0},
			{30, 0, 0, 9, 5, 0, 3, 1, 0, 3, 15, 0, 0, 0, 0, 0},
			{20, 0, 0, 7, 3, 0, 3, 3, 0, 5, 14, 0, 0, 0, 0, 0},
		};
		out.writeByte(kinds.length);
		for (int[] k : kinds) {
			out.writeShort(k[0]);
			out.writeByte(k[1]);
			out.writeByte(k[2]);
			out.writeShort(k[3]);
			out.writeShort(k[4]);
			out.writeShort(k[5]);
			out.writeShort(k[6]);
			out.writeByte(k[7]);
			out.writeByte(k[8]);
			out.writeByte(k[9]);
			out.writeShort(k[10]);
			out.writeByte(k[11]);
			for (int i = 12; i < 16; i++)
				out.writeByte(k[i]);
		}

		// dialog rows: the lengths of the fixed runs of each row, with one appended value
		// between two runs; the fixed text of the dialogs follows on in the game's string
		int[][] rows = {
			{2, 1, 2}, // 0 捡到 name amount 。
			{5}, {5}, // 1 前方有敌人 要前进吗？
			{7}, // 2
			{6}, // 3
			{2, 5}, // 4 第 n 天 开始
			{4}, {4}, // 5
			{7}, // 6
			{4}, // 7
			{6}, {5, 1}, {4, 2, 1}, // 8 exp, old level, new level
			{6}, {5, 1}, // 9 exp
			{6}, // 10
			{7}, {5}, // 11
			{4}, {5}, // 12
			{4}, // 13
			{2, 1}, {4, 1}, // 14 占领 resource 矿 每天加2 resource ！
			{2, 1}, {1, 1}, // 15 获得 artifact ！ then what became of it
			{2, 1}, {5}, // 16
			{9}, {8}, {7}, {8}, // 17
			{5}, {6}, {7}, {6}, // 18
			{8}, {9}, {9}, {8}, // 19
			{9}, {6}, {6}, {7}, // 20
			{3, 1}, // 21 到达 region ！
		};
		int start = 0;
		for (int[] runs : rows) {
			int mask = 0;
			for (int i = 0; i < runs.length; i++) mask |= runs[i] << (i << 2);
			out.writeShort(mask);
			out.writeShort(start);
			for (int r : runs) start += r;
		}

		// artifacts: kind << 12 | slot << 7 | value; slot n adds to stat row n - 1; kind 6 is a
		// spell book that unlocks the spells of group value
		int[] equips = {
			0 << 12 | 2 << 7 | 2, 0 << 12 | 2 << 7 | 4, 0 << 12 | 2 << 7 | 6, // swords: attack
			1 << 12 | 4 << 7 | 2, 1 << 12 | 4 << 7 | 4, 1 << 12 | 4 << 7 | 6, // staffs: magic
			2 << 12 | 3 << 7 | 2, 2 << 12 | 3 << 7 | 4, 2 << 12 | 3 << 7 | 6, // armour: defence
			3 << 12 | 6 << 7 | 1, 3 << 12 | 6 << 7 | 2, 3 << 12 | 6 << 7 | 3, // boots: stamina
			6 << 12 | 0, 6 << 12 | 2, 6 << 12 | 1, // books: fire, thunder, ice
			4 << 12 | 1 << 7 | 10, // the grail: mana
		};
		out.writeByte(equips.length);
		for (int e : equips) out.writeShort(e);

		// spells: unlock level << 17 | damage << 7 | mana cost
		int[][] spells = {{1, 20, 5}, {1, 20, 5}, {1, 25, 6}, {3, 40, 10}, {3, 40, 10}, {3, 50, 12},
			{5, 80, 20}, {5, 80, 20}, {5, 100, 25}};
		out.writeByte(spells.length);
		for (int[] s : spells) out.writeInt(s[0] << 17 | s[1] << 7 | s[2]);
		out.close();
		return bytes.toByteArray();
	}

	static int blockOf(char c) {
		switch (c) {
		case '=': return ROAD;
		case ':': return SAND;
		case 'T': return FOREST;
		case '~': return WATER;
		case '^': return MOUNTAIN;
		default: return GRASS;
		}
	}

	/** A tile set of one blank page; block i is that page in colour argb[i]. */
	static void tiles(DataOutputStream out, int[] argb) throws IOException {
		out.writeShort(1);
		out.write(new byte[128]);
		out.writeShort(argb.length);
		for (int c : argb) {
			out.writeShort(0);
			out.writeShort(c);
			for (int i = 1; i < 16; i++) out.writeShort(0);
		}
	}

	/** "/f": a header byte, then class, level, bonus and five stacks (type | count << 5). */
	static byte[] armies() throws IOException {
		int empty = 31;
		int[][] records = {
			{0, 1, 0, 0 | 10 << 5, 1 | 5 << 5, empty, empty, empty}, // the hero's army
			{-1, 1, 0, 7 | 4 << 5, 7 | 3 << 5, empty, empty, empty},
			{1, 2, 0, 8 | 5 << 5, 10 | 3 << 5, 9 | 4 << 5, empty, empty},
			{1, 3, 0, 11 | 2 << 5, 13 | 4 << 5, 12 | 4 << 5, empty, empty}, // the last battle
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(records.length);
		for (int[] r : records) {
			out.writeByte(r[0]);
			out.writeByte(r[1]);
			out.writeByte(r[2]);
			for (int i = 3; i < 8; i++) out.writeShort(r[i]);
		}
		out.close();
		return bytes.toByteArray();
	}

	/** "/t": story groups of segments, each a speaker and a length in characters. */
	static byte[] stories() throws IOException {
		String[][] groups = {
			{"0", "大人，魔王的军队已经占领了亚瑟森林以东。", "1", "我们一定要夺回圣域！",
				"0", "河上的桥已经断了，去东边的机关处可以把桥修好，再招募士兵前进。"},
			{"1", "这只是魔王的先锋部队。"},
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int segments = 0;
		for (String[] g : groups) segments += g.length / 2;
		out.writeByte(groups.length);
		out.writeShort(segments);
		int first = 0, offset = 0;
		for (String[] g : groups) {
			int length = 0;
			for (int i = 1; i < g.length; i += 2) length += g[i].getBytes(StandardCharsets.UTF_8).length;
			out.writeByte(first);
			out.writeByte(g.length / 2);
			out.writeShort(offset);
			out.writeShort(length);
			first += g.length / 2;
			offset += length;
		}
		for (String[] g : groups)
			for (int i = 0; i < g.length; i += 2) {
				out.writeByte(g[i + 1].length());
				out.writeByte(Integer.parseInt(g[i]));
			}
		for (String[] g : groups)
			for (int i = 1; i < g.length; i += 2) out.write(g[i].getBytes(StandardCharsets.UTF_8));
		out.close();
		return bytes.toByteArray();
	}

	/** "/h", "/b", "/e": a header, the characters in each line, then the text. */
	static byte[] text(String[] lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		StringBuilder all = new StringBuilder();
		for (String line : lines) all.append(line);
		byte[] utf8 = all.toString().getBytes(StandardCharsets.UTF_8);
		out.writeByte(0);
		out.writeShort(0);
		out.writeByte(0);
		out.writeByte(lines.length);
		out.writeShort(0);
		out.writeShort(utf8.length);
		for (String line : lines) {
			out.writeByte(line.length());
			out.writeByte(0);
		}
		out.write(utf8);
		out.close();
		return bytes.toByteArray();
	}
}
