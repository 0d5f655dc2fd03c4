/*
 * Holds one unit's level, experience, mana and five bonus slots, plus static game tables that
 * readStats, readItems, readEquips and readSkills fill from a data stream and that calcStat,
 * drawItemInfo and load index. Stats are computed on demand from the class column, the level and
 * the owned equipment matching each stat slot. Equipment ownership and skill unlocks are static
 * bitmasks shared by all instances: equip updates ownedMask and unlockMask, and addExp rechecks
 * skill unlocks after each level change. In the slots, type 31 marks an empty entry.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Hero
{
    public int    level;
    public int    bonusPoints;
    public int    exp;
    public int    classId;
    /**
     * Five bonus slots in parallel arrays: itemTypes holds the type (31 means empty), itemValues
     * its amount, and itemBase the type's itemHp entry as set by load.
     */
    public byte[] itemTypes;
    public short[] itemValues;
    public short[] itemBase;
    public boolean hasBonus;
    public int    mana;
    public int    pendingBonus;
    /**
     * Levels gained by the most recent addExp call; addExp(0) sets it to 0.
     */
    public int    levelGain;
    /**
     * The static tables below are shared by all heroes and filled by the read methods.
     */
    public static int classCount;
    public static byte[] statBase;
    public static byte[] statPerLevel;
    public static String statLabels;
    public static int itemKinds;
    public static short[] itemHp;
    public static byte[] itemSlot;
    public static byte[] itemAttackKind;
    public static short[] itemPhysAttack;
    public static short[] itemDefense;
    public static short[] itemMagicAttack;
    public static short[] itemMagicDefense;
    public static byte[] itemRange;
    public static byte[] itemAux;
    public static byte[] itemMoveRange;
    public static short[] itemPrice;
    public static byte[] itemGrowth;
    public static byte[] itemCost;
    public static String attackLabels;
    public static int  equipCount;
    public static byte[] equipKind;
    public static byte[] equipSlot;
    public static byte[] equipValue;
    public static int  skillCount;
    public static byte[] skillUnlockLevel;
    public static short[] skillDamage;
    public static byte[] skillCost;
    /**
     * Bit i set means equipment entry i is owned; calcStat and drawInfo scan it low bit first.
     */
    public static int ownedMask;
    /**
     * Bit i set means skill i is unlocked; in addExp, bits 0..2 also gate the three skill groups,
     * and equip kind 6 can set any bit.
     */
    public static int unlockMask;

    public Hero() {
        this.level = 1;
        this.mana = 20;
        this.pendingBonus = 0;
        this.hasBonus = true;
        this.exp = 0;
        // All five slots start as type 0 with value 0, which sumItemBonus and addItemBonus treat
        // as free because the value is 0.
        this.itemTypes = new byte[5];
        this.itemValues = new short[5];
        this.itemBase = new short[5];
    }
    
    public void addExp(int amount) {
        if (this.level != 0) {
            // Gains shrink with level: at level 3, 90 becomes 30. Level 0 skips the division.
            amount /= this.level;
        }
        // Experience rolls over every 100 points. Example: exp 70 plus 130 at level 1 gives 200,
        // so exp becomes 0 and levelGain 2. An amount of 0 leaves exp and level unchanged, which
        // equip relies on.
        amount += this.exp;
        this.exp = amount % 100;
        this.levelGain = (amount - this.exp) / 100;
        this.level += this.levelGain;
        // Skill i belongs to group i % 3 and unlocks once the level reaches its unlock level while
        // the group's bit (1, 2 or 4) is set in unlockMask; bits are only ever added here.
        for (int i = 0; i < skillCount; i ++) {
            int group = i % 3;
            if (this.level >= skillUnlockLevel[i] && (unlockMask & (1 << group)) != 0) {
                unlockMask |= (1 << i);
            }
        }
    }
    
    public int equip(int index) {
        // Kinds 0..5 are gear; equipKind holds 3 bits, so the other possible kinds are 6 and 7.
        if (equipKind[index] < 6) {
            byte kind = equipKind[index];
            byte best = equipValue[index];
            // The new item is marked owned first so the scan compares it with the others; items of
            // equal value are both kept.
            ownedMask = ownedMask | (1 << index);
            int mask = ownedMask;
            // keep only the strongest owned equipment of this kind
            for (int i = 0; i < equipCount; i ++) {
                if ((1 & mask) != 0 && (kind == equipKind[i])) {
                    if (best > equipValue[i]) {
                        ownedMask &= (((1 << i) ^ -1));
                    } else if (best < equipValue[i]) {
                        best = equipValue[i];
                        mask = ownedMask << 1;
                        // A stronger item raises best and restarts the scan at 0 with a fresh
                        // mask, shifted up one as this pass's end shifts it back. The second pass
                        // then removes items kept earlier against a lower best. Example: item 0 of
                        // value 5 is owned, and equipping item 3 of the same kind with value 8
                        // clears bit 0 and returns 8.
                        i = -1;
                    }
                }
                mask >>= 1;
            }
            // Nonzero (the bit value of index) when the new item survived, 0 when an owned item of
            // the same kind was stronger.
            return ownedMask & (1 << index);
        } else {
            // Kind 6 grants unlock bit equipValue, then addExp(0) reruns the skill check without
            // changing exp or level; kinds 6 and 7 return -1.
            if (equipKind[index] == 6) {
                unlockMask |= (1 << equipValue[index]);
                this.addExp(0);
            }
            return -1;
        }
    }

    public void clampStats() {
        int i;
        // Normalizes every slot so that a non-positive amount or a type of 31 or more becomes the
        // empty marker, type 31 with value 0.
        for (i = 0; i < 5; i++) {
            if (this.itemValues[i] <= 0) {
                this.itemValues[i] = 0;
                this.itemTypes[i] = 31;
            } else if (this.itemTypes[i] >= 31) {
                this.itemValues[i] = 0;
                this.itemTypes[i] = 31;
            }
        }
    }

    /**
     * Level, exp and stats come from gs.playerState, but the mana figure before the slash is this
     * hero's.
     */
    public void drawInfo(Graphics g, GameScreen gs) {
        int startX = 3, startY = 3;
        gs.drawFrame(g, 0, 0, 8, 8);
        g.setColor(8346656);
        startX += 2;
        startY += 2;

        // Anchor 20 is Graphics.TOP | LEFT. drawSubstring takes a start and a length in
        // characters, here characters 4 to 7 of the fixed string.
        g.drawSubstring("\u526f\u5b98  \u7f57\u5170  \u5965\u987f  \u5723.\u96f7\u8499\u4efb\u52a1  \u63d0\u793a  \u52a0\u4f26  \u661f\u4ed4  \u4e54\u5c45\u58eb \u8001\u50e7  ",
                4, 4, startX, startY, 20);

        // statLabels holds eight two-character labels, so offsets 12 and 14 pick the seventh and
        // eighth, and stat row i uses offset i << 1.
        g.drawSubstring(statLabels, 12, 2, startX + 30, startY, 20);
        g.drawString(Integer.toString(gs.playerState.level), startX + 58, startY, 20);

        g.drawSubstring(statLabels, 14, 2, 79, startY, 20);
        g.drawString(Integer.toString(gs.playerState.exp), 107, startY, 20);

        int rowY = 25;
        g.drawSubstring(statLabels, 0, 2, startX, rowY, 20);
        g.drawString("" + this.mana + "/" + gs.playerState.getStat(0), startX + 28, rowY, 20);

        // Rows 1 to 5 follow 14 pixels apart, one per remaining stat of gs.playerState.
        rowY += 14;
        for (int i = 1; i < 6; i++) {
            g.drawSubstring(statLabels, i << 1, 2, startX, rowY, 20);
            g.drawString(Integer.toString(gs.playerState.getStat(i)), startX + 28, rowY, 20);
            rowY += 14;
        }

        int itemX = 55, itemY = 25;
        // Walks ownedMask low bit first, so entry idx is drawn only when bit idx is set; its
        // five-character name is cut from the fixed string at idx * 5, and its row comes from
        // equipSlot, with slot 1 at y 25 and each higher slot 14 pixels lower.
        int maskVal = ownedMask;

        for (int idx = 0; idx < equipCount; idx++) {
            if ((maskVal & 1) > 0) {
                String nameLv = "\u56fd\u738b\u4e4b\u5251 \u5b7d\u9f99\u4e4b\u5251 \u795e\u7f5a\u4e4b\u5251 \u795e\u5723\u4e4b\u6756 \u5929\u96f7\u4e4b\u6756 \u5929\u4f7f\u4e4b\u6756 \u5929\u8695\u4e4b\u94e0 \u9f99\u4e4b\u94e0  \u9b54\u738b\u4e4b\u94e0 \u7cbe\u7075\u4e4b\u9774 \u95ea\u7535\u4e4b\u9774 \u661f\u4e91\u4e4b\u9774 \u706b\u4e4b\u5951\u7ea6\u4e66\u96f7\u4e4b\u5951\u7ea6\u4e66\u6c34\u4e4b\u5951\u7ea6\u4e66\u5723\u676f   ";
                int iconY = itemY + (equipSlot[idx] - 1) * 14;
                g.drawSubstring(nameLv, idx * 5, 5, itemX, iconY, 20);
                g.drawString("+", itemX + 51, iconY, 20);
                g.drawString(Integer.toString(equipValue[idx]), itemX + 58, iconY, 20);
            }
            maskVal >>= 1;
        }
    }

    public void load(int slotIdx) {
        // Each record is 13 bytes: class, level and bonus bytes, then five 2-byte slots, after one
        // leading byte of the resource. Example: slot 2 starts at byte 27.
        int recordSize = 13;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/f"));
            stream.skipBytes(slotIdx * recordSize + 1);
            this.classId = stream.readByte();
            // Slot 0 always loads as class 0.
            if (slotIdx == 0) {
                this.classId = 0;
            }
            if (this.classId >= 0) {
                this.hasBonus = true;
            } else {
                this.hasBonus = false;
            }
            this.level = stream.readByte();
            this.bonusPoints = stream.readByte();
            // Mana is refilled to the maximum only for non-negative classes, and only after level
            // is read, since getStat uses it.
            if (this.classId >= 0) {
                this.mana = this.getStat(0);
            }
            // Loaded slot amounts grow with MapScreen.turnCount: a class above 0 adds turnCount >>
            // 3, a negative class adds turnCount >> 5, and class 0 adds nothing. Example: turn 40
            // adds 5 or 1.
            int warIdx = MapScreen.turnCount >> 3;
            int mageIdx = MapScreen.turnCount >> 5;
            for (int i = 0; i < 5; i++) {
                // The low 5 bits are the type and the next 6 bits an amount of 0..63; higher bits
                // are ignored.
                int bits = stream.readShort();
                this.itemTypes[i] = (byte) (bits & 31);
                this.itemValues[i] = (short) ((bits >> 5) & 63);
                if (this.classId < 0) {
                    this.itemValues[i] += mageIdx;
                }
                if (this.classId > 0) {
                    this.itemValues[i] += warIdx;
                }
                if (this.itemTypes[i] != 31) {
                    this.itemBase[i] = itemHp[this.itemTypes[i]];
                } else {
                    this.itemBase[i] = 0;
                    this.itemValues[i] = 0;
                }
            }
        } catch (Exception ex) {
        }
        // Closing runs in its own try so that it is attempted even after a failed read; a failure
        // leaves the fields read so far in place, and any error is ignored.
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }
    
    public int getStat(int stat) {
        return calcStat(this.classId, stat, this.level);
    }
    
    public int sumItemBonus(int type) {
        // Returns the summed amount of slots holding type when it is positive. Otherwise it resets
        // the first slot that is type 31 or has amount 0 and returns 0, or returns -1 when no slot
        // is like that.
        int i = 0;
        int total = 0;
        for (i = 0; i < 5; i ++) {
            if (this.itemTypes[i] == type) {
                total += this.itemValues[i];
            }
        }
        if (total > 0) {
            return total;
        } else {
            for (i = 0; i < 5; i ++) {
                if (this.itemTypes[i] != 31 && this.itemValues[i] != 0) {
                    continue;
                }
                this.itemTypes[i] = 31;
                this.itemValues[i] = 0;
                return 0;
            }
        }
        return -1;
    }
    
    public void addItemBonus(int type, int amount) {
        if (type == 31) {
            return;
        }
        // A negative amount drains matching slots in order: each slot it outweighs is cleared and
        // folded into remaining, and the first that survives takes the sum. Example: slots of this
        // type holding 3 then 5, with amount -6, leave the first empty and the second at 2.
        int remaining = amount;
        int slot;
        for (slot = 0; slot < 5; slot ++) {
            if (this.itemTypes[slot] == type) {
                if ((remaining + this.itemValues[slot]) < 0) {
                    remaining += this.itemValues[slot];
                    this.itemValues[slot] = 0;
                    this.itemTypes[slot] = 31;
                } else {
                    remaining += this.itemValues[slot];
                    this.itemValues[slot] = (short)remaining;
                    if (this.itemValues[slot] <= 0) {
                        this.itemTypes[slot] = 31;
                        this.itemValues[slot] = 0;
                    }
                    return;
                }
            }
        }
        // Reached when no matching slot took the change: the first free slot (type 31 or amount 0)
        // takes type and the original amount cut to a signed byte, and a non-positive result is
        // cleared again. With no free slot nothing changes.
        for (slot = 0; slot < 5; slot ++) {
            if (this.itemTypes[slot] == 31 || this.itemValues[slot] == 0) {
                this.itemTypes[slot] = (byte)type;
                this.itemValues[slot] = (short)(byte)amount;
                if (this.itemValues[slot] <= 0) {
                    this.itemTypes[slot] = 31;
                    this.itemValues[slot] = 0;
                }
                return;
            }
        }
    }

    /**
     * The tables hold 6 rows of classCount entries, so stat must be 0..5 and col below classCount.
     * Example: base 10, per-level 2, scale 5 and bonus 3 give 23.
     */
    public static int calcStat(int col, int stat, int level) {
        int bonus = 0;
        for (int i = 0; i < equipCount; i++) {
            // Equipment slot numbers start at 1, matching stat + 1. When several owned items match,
            // the highest index wins.
            if (stat + 1 == equipSlot[i] && (ownedMask & (1 << i)) != 0) {
                bonus = equipValue[i];
            }
        }
        return bonus + statBase[stat * classCount + col] + statPerLevel[stat * classCount + col] * level;
    }

    /**
     * type below 7 has 4 entries: used times 2, plus side. From type 7 on, each has 2 entries
     * after index 28. Example: type 3, used 1, side 1 gives 15, and type 8, used 1 gives 31.
     */
    public static int unitBlock(int type, int used, int side) {
        if (type < 7) {
            return 0 + type * 4 + (used << 1) + side;
        }
        return 28 + (type - 7) * 2 + used;
    }

    public static void drawItemInfo(Graphics g, TileMap tileMap, int x, int y, int type) {
        // Types 31 and up are the empty marker and draw nothing.
        if (type >= 31) {
            return;
        }
        g.setColor(8346656);
        String typeStr = "\u6b65\u5175  \u957f\u67aa\u5175 \u5f13\u7bad\u624b \u5251\u58eb  \u796d\u53f8  \u9a91\u58eb  \u5929\u4f7f  \u76d7\u8d3c  \u6811\u4eba  \u77ee\u4eba  \u86c7\u5996  \u9f99   \u5730\u72f1\u72ac \u725b\u5934\u4eba \u534a\u4eba\u9a6c ";
        // Each type name is four characters at offset type * 4; the rows below follow 14 pixels
        // apart, with values at x + 55.
        g.drawSubstring(typeStr, type << 2, 4, x, y, 20);
        y += 14;

        g.drawString("体力", x, y, 20);
        g.drawString(Integer.toString(Hero.itemHp[type]), x + 55, y + 2, 20);
        y += 14;

        // attackLabels holds two four-character labels chosen by itemAttackKind; kind 0 also
        // selects the physical attack value below, and any other kind the magic one.
        g.drawSubstring(Hero.attackLabels, Hero.itemAttackKind[type] << 2, 4, x, y, 20);
        y += 14;

        g.drawString("攻击力", x, y, 20);
        short atkVal = Hero.itemAttackKind[type] == 0 ? Hero.itemPhysAttack[type] : Hero.itemMagicAttack[type];
        g.drawString(Integer.toString(atkVal), x + 55, y + 2, 20);
        y += 14;

        g.drawString("攻击距离", x, y, 20);
        g.drawString(Integer.toString(Hero.itemRange[type]), x + 55, y + 2, 20);
        y += 14;

        g.drawString("物理防御", x, y, 20);
        g.drawString(Integer.toString(Hero.itemDefense[type]), x + 55, y + 2, 20);
        y += 14;

        g.drawString("魔法防御", x, y, 20);
        g.drawString(Integer.toString(Hero.itemMagicDefense[type]), x + 55, y + 2, 20);
        y += 14;

        g.drawString("移动距离", x, y, 20);
        g.drawString(Integer.toString(Hero.itemMoveRange[type]), x + 55, y + 2, 20);
    }

    public static void readEquips(DataInputStream stream) {
        try {
            // equipCount is set before the arrays are filled, so a failed read leaves later
            // entries at 0.
            equipCount = stream.readUnsignedByte();
            equipKind = new byte[equipCount];
            equipSlot = new byte[equipCount];
            equipValue = new byte[equipCount];

            for (int i = 0; i < equipCount; i++) {
                // Bits 12..14 give the kind, bits 7..11 the stat slot and bits 0..6 the value; bit
                // 15 is ignored. Example: 8596 is kind 2, slot 3, value 20.
                int meta = stream.readShort();
                equipKind[i] = (byte) ((meta >> 12) & 7);
                equipSlot[i] = (byte) ((meta >> 7) & 31);
                equipValue[i] = (byte) (meta & 127);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads 6 rows of classCount base values, then 6 rows of per-level values.
     */
    public static void readStats(DataInputStream stream) {
        try {
            classCount = stream.readUnsignedByte();
            statBase = new byte[classCount * 6];
            statPerLevel = new byte[classCount * 6];
            stream.readFully(statBase);
            stream.readFully(statPerLevel);
        } catch (Exception ex) {
        }
    }

    public static void readItems(DataInputStream stream) {
        try {
            itemKinds = stream.readUnsignedByte();
            itemHp = new short[itemKinds];
            itemSlot = new byte[itemKinds];
            itemAttackKind = new byte[itemKinds];
            itemPhysAttack = new short[itemKinds];
            itemDefense = new short[itemKinds];
            itemMagicAttack = new short[itemKinds];
            itemMagicDefense = new short[itemKinds];
            itemRange = new byte[itemKinds];
            itemAux = new byte[itemKinds];
            itemMoveRange = new byte[itemKinds];
            itemPrice = new short[itemKinds];
            itemGrowth = new byte[itemKinds];
            itemCost = new byte[itemKinds << 2];

            // Each record is 22 bytes in field order; the four cost bytes of item i land at
            // itemCost[i * 4] onward.
            for (int i = 0; i < itemKinds; i++) {
                itemHp[i] = stream.readShort();
                itemSlot[i] = stream.readByte();
                itemAttackKind[i] = stream.readByte();
                itemPhysAttack[i] = stream.readShort();
                itemDefense[i] = stream.readShort();
                itemMagicAttack[i] = stream.readShort();
                itemMagicDefense[i] = stream.readShort();
                itemRange[i] = stream.readByte();
                itemAux[i] = stream.readByte();
                itemMoveRange[i] = stream.readByte();
                itemPrice[i] = stream.readShort();
                itemGrowth[i] = stream.readByte();
                stream.readFully(itemCost, i << 2, 4);
            }
        } catch (Exception ex) {
        }
    }

    public static void readSkills(DataInputStream stream) {
        try {
            skillCount = stream.readByte();
            skillUnlockLevel = new byte[skillCount];
            skillDamage = new short[skillCount];
            skillCost = new byte[skillCount];

            for (int i = 0; i < skillCount; i++) {
                // Packed int: unlock level in bits 17..23, damage in bits 7..16, cost in bits 0..6.
                // Example: (5 << 17) | (300 << 7) | 9 = 693769.
                int packed = stream.readInt();
                skillUnlockLevel[i] = (byte) ((packed >> 17) & 127);
                skillDamage[i] = (short) ((packed >> 7) & 1023);
                skillCost[i] = (byte) (packed & 127);
            }
        } catch (Exception ex) {
        }
        // readSkills closes the stream it is given, so any reader sharing that stream must run
        // before it.
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    static {
        // statLabels is eight two-character labels and attackLabels two four-character ones,
        // matching the offsets the draw methods use.
        statLabels = "魔力攻击防御魔攻魔防体力等级经验";
        ownedMask = 0;
        unlockMask = 0;
        attackLabels = "物理攻击魔法攻击";
    }
}
