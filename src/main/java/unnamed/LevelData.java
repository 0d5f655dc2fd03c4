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
	public byte[] tableA, tableB;
	public byte[] sectionOne, sectionTwo, sectionThree, sectionFour;
	public byte[] sectionFiveA, sectionFiveB;
	public byte[] sectionSix, sectionEight, sectionNine, sectionTwelve;
	// four parts, passed to MapView.setTile()
	public byte[] sectionTenA, sectionTenB, sectionTenC, sectionTenD;
	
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
				sizeBase[i] = (byte) fs.readByte();
				sizeDelta[i] = (byte) fs.readByte();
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
			readTablesSeven(fs);
			readSectionOne(fs);
			readSectionTwo(fs);
			readSectionThree(fs);
			readSectionFour(fs);
			readSectionFive(fs);
			readSectionTwelve(fs);
			readSectionEight(fs);
			readSectionSix(fs);
			readSectionTen(fs);
			readSectionNine(fs);
			
			
		} catch (Exception exc) {
		}
		
		fs = null;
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
			byte v2 = events[(i << 2) + 2];// event type
			byte v3 = events[(i << 2) + 3];// event value
			
			switch (v2) {
			case 5:
				if (isClear(i))
					sectionFiveB[v3] = 1;
				else
					sectionFiveB[v3] = 0;
				break;
			case 10:
				// change a tile
				byte v4 = 0x0;
				
				if (isClear(i))
					v4 = sectionTenD[v3];
				else
					v4 = sectionTenC[v3]; // tile value when the event is not cleared
				view.setTile(sectionTenB[v3], sectionTenA[v3], v4);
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
					sectionTwelve[v3] = 1;
				else
					// unselect
					sectionTwelve[v3] = 0;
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
		flags[n >> 3] |= (byte)(1 << (n & 7));
	}
	
	
	/**
	 * Resets all flags, so that every entry counts as clear again.
	 */
	public void clearFlags() {
		for (int i = 0; i < flags.length; i++)
			flags[i] = 0;
	}
	
	
	
	private void readTablesSeven(DataInputStream fs) {
		try {
			// read tableA and tableB
			int len = sizeBase[7 - 1] + sizeDelta[7 - 1];
			tableA = new byte[len];
			tableB = new byte[len];
			fs.readFully(tableA);
			fs.readFully(tableB);
		} catch (Exception exc) { }
	}
	private void readSectionOne(DataInputStream fs) {
		try {
			sectionOne = new byte[sizeBase[1 - 1] + sizeDelta[1 - 1]];
			fs.readFully(sectionOne);
		} catch (Exception exc) { }
	}
	private void readSectionFour(DataInputStream fs) {
		try {
			sectionFour = new byte[sizeBase[4 - 1] + sizeDelta[4 - 1]];
			fs.readFully(sectionFour);
		} catch (Exception exc) {}
	}
	private void readSectionTwo(DataInputStream fs) {
		try {						
			sectionTwo = new byte[sizeBase[2 - 1] + sizeDelta[2 - 1]];
			fs.readFully(sectionTwo);
		} catch (Exception exc) {	}
	}
	private void readSectionThree(DataInputStream fs) {
		try {
						
		sectionThree = new byte[sizeBase[3 - 1] + sizeDelta[3 - 1]];
		fs.readFully(sectionThree);
		} catch (Exception exc) {}
	}
	private void readSectionFive(DataInputStream fs) {
		try {
			// Two arrays of the same length, A then B; type-5 events write into B by their value.
			int len = sizeBase[5 - 1] + sizeDelta[5 - 1];
			sectionFiveA = new byte[len];
			sectionFiveB = new byte[len];
			fs.readFully(sectionFiveA);
			fs.readFully(sectionFiveB);
		} catch (Exception exc) {}
	}
	private void readSectionTwelve(DataInputStream fs) {
		try {
			sectionTwelve = new byte[sizeBase[12 - 1] + sizeDelta[12 - 1]];
			fs.readFully(sectionTwelve);
		} catch (Exception exc) {}
	}
	
	private void readSectionEight(DataInputStream fs) {
		try {
			sectionEight = new byte[sizeBase[8 - 1] + sizeDelta[8 - 1]];
			fs.readFully(sectionEight);
		} catch (Exception exc) {}
	}
	private void readSectionSix(DataInputStream fs) {
		try {
			sectionSix = new byte[sizeBase[6 - 1] + sizeDelta[6 - 1]];
			fs.readFully(sectionSix);
		} catch (Exception exc) {}
	}
	
	private void readSectionTen(DataInputStream fs) {
		try {		
			// Four arrays of the same length, stored A to D in turn and indexed by the value of a
			// type-10 event.
			int len = sizeBase[10 - 1] + sizeDelta[10 - 1];
			sectionTenA = new byte[len];
			sectionTenB = new byte[len];
			sectionTenC = new byte[len];
			sectionTenD = new byte[len];
			
			fs.readFully(sectionTenA);
			fs.readFully(sectionTenB);
			fs.readFully(sectionTenC);
			fs.readFully(sectionTenD);
		} catch (Exception exc) {}
	}
	private void readSectionNine(DataInputStream fs) {
		try {						
			sectionNine = new byte[sizeBase[9 - 1] + sizeDelta[9 - 1]];
			fs.readFully(sectionNine);
		} catch (Exception exc) {}
	}
}
