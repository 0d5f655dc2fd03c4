package unnamed;

import java.io.DataInputStream;

/**
 * A level read from the shared resource stream, whose layout is defined by the order of the reads
 * in the constructor.
 */
public class LevelData {
	public byte[] header, events, flags;
	public int headerSize;

	public int entryCount;

	public int eventCount;
	public int extraCount;
	public int totalCount;

	public byte[] sizeBase;

	public byte[] sizeDelta;
	
	// the sections of the level, read in the order of the constructor
	public byte[] battleArmy, battleUnit;
	public byte[] goldAmount, woodAmount, ironAmount, gemAmount;
	public byte[] mineResource, mineUntaken;
	public byte[] artifactIndex, storyGroup, unlockValue, townUntaken;
	// four parts, passed to MapView.setTile()
	public byte[] changeY, changeX, changeNewTile, changeOldTile;
	
	public LevelData() {
		DataInputStream fs = GameScreen.resourceStream;		

		try {
			entryCount = fs.readByte();
			
			eventCount = fs.readUnsignedShort();		
			extraCount = fs.readUnsignedShort();
			
			sizeBase = new byte[entryCount];
			sizeDelta = new byte[entryCount];

			// Section n has length sizeBase[n-1] + sizeDelta[n-1], e.g. 10 and 3 give 13.
			for (int i = 0; i < entryCount; i++) {
				sizeBase[i] = fs.readByte();
				sizeDelta[i] = fs.readByte();
			}
		
			headerSize = fs.readUnsignedShort();
			header = new byte[headerSize];
			fs.readFully(header);
			
			// total count of entries
			totalCount = eventCount + extraCount;
			
			// each entry is 4 bytes
			events = new byte[totalCount * 4];
			// 4 bytes per entry: x, y, type and value, e.g. 5 events and 2 extras give 28 bytes.
			fs.readFully(events);
		
			// a byte holds the flags of 8 entries
			flags =  new byte[(totalCount >> 3) + 1];
			
			// get the sections
			readBattles(fs);
			readGold(fs);
			readWood(fs);
			readIron(fs);
			readGems(fs);
			readMines(fs);
			readTowns(fs);
			readStories(fs);
			readArtifacts(fs);
			readTileChanges(fs);
			readUnlocks(fs);
			
			
		} catch (Exception exc) {
		}
	}	
	 
	public int findEvent(int y, int x) {
		int i = 0;
		// find the entry at the specified position
		for (; i < eventCount; i++) {
			// Only the first eventCount entries are searched, so extra entries are never found
			// here.
			int entry = events[i << 2];
			if ((events[(i << 2) + 1] == y) && entry == x) {
				// an entry of type 12 is always returned
				if (events[(i << 2) + 2] == 0xc)
					break;
				else {
					// other entries are only returned while they are clear
					if (isClear(i) == false)
						return -1;
					break;
				}
			}
		}		
		// make sure we are in range 
		if (i >= eventCount)
			return -1;
			
		return i;
	}
	
	// send a reference of the map so that we can change contents of a tile
	// and change this mapObjects details then.
	public void runEvents(MapView view) {
		// set until the first event of type 12 has been skipped
		boolean uncond = true;
		
		// Sets state from the flags of all totalCount entries; for types 5 and 12 a clear entry
		// writes 1 and a set one writes 0.
		for (int i = 0; i < totalCount; i++) {
			byte type = events[(i << 2) + 2];
			byte value = events[(i << 2) + 3];
			
			switch (type) {
			case 5:
				if (isClear(i))
					mineUntaken[value] = 1;
				else
					mineUntaken[value] = 0;
				break;
			case 10:
				// change a tile
				byte tile = 0x0;
				
				if (isClear(i))
					tile = changeOldTile[value];
				else
					tile = changeNewTile[value]; // the event has run
				view.setTile(changeX[value], changeY[value], tile);
				break;
			case 12:
				// ignore 1st event
				if (uncond)
				{
					uncond = false;
					break;
				}

				if (isClear(i))
					// set
					townUntaken[value] = 1;
				else
					// unselect
					townUntaken[value] = 0;
				break;
			default: break;
			}
		}		
	}
	
	public boolean isClear(int n) {
		// checks if the 1<<n bit is on or not
		return (flags[n >> 3] & (1 << (n & 7))) == 0;
	}
	
	public void setFlag(int n) {
		// A flag stays set until clearFlags resets all of them; no single entry can be cleared.
		flags[n >> 3] |= 1 << (n & 7);
	}
	
	
	/**
	 * Resets all flags, so that every entry counts as clear again.
	 */
	public void clearFlags() {
		for (int i = 0; i < flags.length; i++)
			flags[i] = 0;
	}
	
	
	
	private void readBattles(DataInputStream fs) {
		try {
			// read battleArmy and battleUnit
			int len = sizeBase[7 - 1] + sizeDelta[7 - 1];
			battleArmy = new byte[len];
			battleUnit = new byte[len];
			fs.readFully(battleArmy);
			fs.readFully(battleUnit);
		} catch (Exception exc) { }
	}
	private void readGold(DataInputStream fs) {
		try {
			goldAmount = new byte[sizeBase[1 - 1] + sizeDelta[1 - 1]];
			fs.readFully(goldAmount);
		} catch (Exception exc) { }
	}
	private void readGems(DataInputStream fs) {
		try {
			gemAmount = new byte[sizeBase[4 - 1] + sizeDelta[4 - 1]];
			fs.readFully(gemAmount);
		} catch (Exception exc) {}
	}
	private void readWood(DataInputStream fs) {
		try {						
			woodAmount = new byte[sizeBase[2 - 1] + sizeDelta[2 - 1]];
			fs.readFully(woodAmount);
		} catch (Exception exc) {	}
	}
	private void readIron(DataInputStream fs) {
		try {
						
		ironAmount = new byte[sizeBase[3 - 1] + sizeDelta[3 - 1]];
		fs.readFully(ironAmount);
		} catch (Exception exc) {}
	}
	private void readMines(DataInputStream fs) {
		try {
			// Two arrays of the same length, A then B; type-5 events write into B by their value.
			int len = sizeBase[5 - 1] + sizeDelta[5 - 1];
			mineResource = new byte[len];
			mineUntaken = new byte[len];
			fs.readFully(mineResource);
			fs.readFully(mineUntaken);
		} catch (Exception exc) {}
	}
	private void readTowns(DataInputStream fs) {
		try {
			townUntaken = new byte[sizeBase[12 - 1] + sizeDelta[12 - 1]];
			fs.readFully(townUntaken);
		} catch (Exception exc) {}
	}
	
	private void readStories(DataInputStream fs) {
		try {
			storyGroup = new byte[sizeBase[8 - 1] + sizeDelta[8 - 1]];
			fs.readFully(storyGroup);
		} catch (Exception exc) {}
	}
	private void readArtifacts(DataInputStream fs) {
		try {
			artifactIndex = new byte[sizeBase[6 - 1] + sizeDelta[6 - 1]];
			fs.readFully(artifactIndex);
		} catch (Exception exc) {}
	}
	
	private void readTileChanges(DataInputStream fs) {
		try {		
			// Four arrays of the same length, stored A to D in turn and indexed by the value of a
			// type-10 event.
			int len = sizeBase[10 - 1] + sizeDelta[10 - 1];
			changeY = new byte[len];
			changeX = new byte[len];
			changeNewTile = new byte[len];
			changeOldTile = new byte[len];
			
			fs.readFully(changeY);
			fs.readFully(changeX);
			fs.readFully(changeNewTile);
			fs.readFully(changeOldTile);
		} catch (Exception exc) {}
	}
	private void readUnlocks(DataInputStream fs) {
		try {						
			unlockValue = new byte[sizeBase[9 - 1] + sizeDelta[9 - 1]];
			fs.readFully(unlockValue);
		} catch (Exception exc) {}
	}
}
