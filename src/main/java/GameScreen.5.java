import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static short[][] shortTables;
	private static boolean loaded = false;
	private static int[] cellFlags;
	
	private static Font font = Font.getFont(
		Font.FACE_SYSTEM,
		Font.STYLE_PLAIN,
		Font.SIZE_SMALL
	);
	
	private static int selectedIndex = -1;
	
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	
	private static int frameTick;
	private static int clock;
	private static int currentTime;
	
	private static int[] cellOffsets = new int[4];
	
	private static byte[] optionsData;
	private static byte[] recordBuffer;
	private static short[] indexTable;
	
	private static boolean paused;
	private static boolean hasMoreLevels;
	private static int timer;
	private static DataInputStream resourceStream;
	
	private static String[] textTable = new String[147];
	
	private static int menuIndex = 0;
	private static Graphics graphics2;
	
	private static ByteArrayOutputStream byteBuffer;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteSource;
	private static DataInputStream dataIn;
	
	private static boolean altMode;
	private static boolean repaintPending;
	private static boolean cheatMode;
	private static boolean dialogOpen;
	
	private static int[] highScores = new int[5];
	private static int cameraX4;
	private static int selectedRow;
	private static int anchorX;
	
	private static short[] levelScores = new short[400];
	
	private static int dialogX;
	private static int cameraX2;
	private static int cameraY2;
	private static int dialogHeight;
	
	private static short[][] blockTable;
	private static int[] dialogLines = new int[12];
	
	private static int cachedFrame;
	private static short[] cachedIndices;
	private static short[] angleTable;
	
	private static Random random;
	
	private static int currentLevel;
	private static int lastSelected;
	private static int fadeLevel;
	private static int menuStartTime;
	private static int brightness;
	private static int actionState;
	
	private static byte[] levelFlags;
	
	private static boolean exitRequested;
	private static boolean hintShown;
	private static boolean gameOver;
	
	private static int[] collected;
	private static int completedCount;
	private static int menuState;
	private static int menuTimeout;
	
	private static Sprite[] sprites;
	private static Player player;
	
	private static int musicVolume;
	private static int savedChecksum;
	private static int expiryLimit;
	private static int[] cheatBuffer;
	private static int cheatDetected;
	
	/* Builds, per 120x160 cell, the list of entries touching that cell (counted in the first pass, filled in the second) */
	private static void buildTileIndex(int id){
		short[] level = blockTable[id >>> 13];
		int index, levelWidth, levelHeight;
		
		short[] dayArray = null;
		int len, entry, stride, type, mask, state;
		int i, j, m, offset;
		int startX, startY, tidx, x0, y0, x1, y1;
		int temp;
		
		angleTable = new short[2000];
		
		for(j = 0; j < 2; j++){
			index = level[(id & 8191) + 1];
			len = level[index++];
	
			index += 2;
			levelWidth = level[index++];
			levelWidth = (levelWidth + 120 - 1) / 120;
			levelHeight = level[index++];
			levelHeight = (levelHeight + 160 - 1) / 160;
	
			// Turns the per-cell counts into start offsets placed after a header of cell count + 1
			// slots, then shifts them up one slot. Example: counts 2, 0, 1 give starts 4, 6, 6 and
			// a 7-slot array.
			if(j != 0){
				offset = levelWidth * levelHeight + 1;
				
				for(i = 0; i < levelWidth * levelHeight; i++){
					type = dayArray[i];
					dayArray[i] = (short)offset;
					offset += type;
				}
				
				short[] dayArray2 = new short[ offset ];
				dayArray2[ 0 ] = dayArray[ 0 ];
				
				for(i = 0; i < levelWidth * levelHeight; i++){
					 dayArray2[ i + 1 ] = dayArray[ i ];
				}
				
				dayArray = dayArray2;
			}
			else {
				dayArray = new short[levelWidth * levelHeight];
			}
	
			do {
				entry = index++;
				stride = level[entry] & 16383;
	
				if(stride == 0){
					break;
				}
	
				for(m = 0; m < len; m++){
					index = entry + 1;
					if(len > 1){
						state = level[index++];
					}
					else {
						state = 0;
					}
	
					mask = state;
	
					// Bit i of the state mask chooses the layout of field i. When clear, one value
					// is shared by all states; when set, there are len values, one per state.
					for(i = 0, offset = stride & 255; i < offset; i++, mask >>= 1){
						if((mask & 1) == 0){
							dialogLines[i] = level[index++];
						}
						else {
							dialogLines[i] = level[index + m];
							index += len;
						}
					}
	
					x0 = dialogLines[0];
					y0 = dialogLines[1];
	
					switch(stride >> 8){
						case 0:
						case 2:
							x1 = dialogLines[3];
							y1 = dialogLines[4];
							break;
						case 1:
							// A frame value of -1 draws nothing, so it takes no cell.
							if(dialogLines[2] == -1){
								continue;
							}
	
							x1 = getFrameWidth(dialogLines[2] >> 3);
							y1 = getFrameHeight(dialogLines[2] >> 3);
	
							// Transforms whose bit is set in 0xCA (1, 3, 6, 7) swap width and
							// height. The frame is then centred on the stored point.
							if(((1 << (dialogLines[2] & 7)) & 0xCA) != 0){
								temp = x1;
								x1 = y1;
								y1 = temp;
							}
	
							x0 -= x1 >> 1;
							y0 -= y1 >> 1;
	
							break;
						// Kinds above 2 cover the whole level and so land in every cell list.
						default:
							x1 = levelWidth * 120;
							y1 = levelHeight * 160;
							x0 = y0 = 0;
							break;
					}
	
					x1 += x0;
					y1 += y0;
	
					// Entries starting at negative coordinates or reaching past the stored level
					// width or height are left out of the index.
					if((x0 < 0) || (y0 < 0) || (x1 > level[(level[(id & 8191) + 1] + 3)]) || (y1 > level[(level[(id & 8191) + 1] + 4)])){
						continue;
					}
	
					x0 /= 120;
					y0 /= 160;
					x1 = (x1 + 120 - 1) / 120;
					y1 = (y1 + 160 - 1) / 160;
	
					for(startY = y0; startY < y1; startY++){
						// Only every third cell and the last cell of the covered range are marked.
						// paintSprite scans three cells per axis, and any such window touching the
						// range contains a marked cell. Duplicates are dropped when popping.
						if(((startY - y0) % 3 != 0) && (startY != (y1 - 1))){
							continue;
						}
	
						for(startX = x0; startX < x1; startX++){
							if(((startX - x0) % 3 != 0) && (startX != (x1 - 1))){
								continue;
							}
	
							if(j == 0){
								dayArray[startY * levelWidth + startX]++;
							}
							else {
								// Slot cell + 1 serves as the write cursor for that cell. Once
								// filled it equals the cell's end, which is the next cell's start,
								// so slots c and c + 1 bound cell c. For counts 2, 0, 1 the header
								// ends as 4, 6, 6, 7.
								tidx = dayArray[startY * levelWidth + startX + 1];
								dayArray[tidx] = (short)entry;
	
								dayArray[startY * levelWidth + startX + 1]++;
							}
						}
					}
				}
			}
			while(true);
		}
		
		// Stored as id + 1 so that 0 means nothing is cached, since id 0 is valid.
		cachedFrame = id + 1;
		cachedIndices = dayArray;
	}
	
	private static void drawSprite(int p0, int p1, int x, int y, int anchor, int flip){
		paintSprite(p0, 0, p1, 65536, x, y, anchor, flip);
	}

	private static void paintSprite(int id, int s0, int s1, int m, int x, int y, int anchor, int flip){
		short[] level;
		int i, index, levelWidth, levelHeight;
		
		short[] dayArray = null;
		int len, stride, kind, mask, state, heapSize;
		int j, offset, o0, o1, o2, o3;
		int startX, startY, endX, endY, tidx, x0, y0;
		int temp;
		int tempR0, tempG0, tempB0;
		boolean trigger;

		// Swaps the two states so the weight stays at or below 32768 and s0 is the nearer state.
		// drawSprite passes 65536, so it draws state p1 with weight 0.
		if(m > 32767){
			temp = s0;
			s0 = s1;
			s1 = temp;

			m = (65536 - m);
		}

		level = blockTable[id >>> 13];
		index = level[(id & 0x1FFF) + 1];
		len = level[index++];

		// Anchor 1024 uses the stored origin; with flip 4 the origin is mirrored against the
		// width.
		if(anchor != 1024){
			x -= getAnchorX(anchor, readMetaWord(id));
			y -= getAnchorY(anchor, readMetaWordOffset(id));
		}
		else {
			x -= (flip != 4 ? level[index] : (level[(index + 2)] - level[index]));
			y -= level[(index + 1)];
		}

		// Nothing is drawn when the bounding box lies fully outside the 240x320 screen.
		if(x >= 240 || y >= 320 || (x + level[(index + 2)]) <= 0 || (y + level[(index + 3)]) <= 0){
			return;
		}

		heapSize = 0;

		/* Collect the visible cells' entries into a min-heap so they are drawn in order */
		if((id + 1) == cachedFrame){
			dayArray = cachedIndices;
			levelWidth = (level[(index + 2)] + 120 - 1) / 120;
			levelHeight = (level[(index + 3)] + 160 - 1) / 160;
			
			endY = -y / 160 + 3;
			
			// An unaligned 240x320 view spans at most three 120x160 cells per axis, hence the + 3.
			for(i = -y / 160; i < endY; i++){
				endX = -x / 120 + 3;
				for(j = -x / 120; j < endX; j++){
					if(j < 0 || i < 0 || j >= levelWidth || i >= levelHeight){
						continue;
					}

					offset = i * levelWidth + j;

					for(tidx = dayArray[offset]; tidx < dayArray[(offset + 1)]; tidx++){
						o0 = dayArray[tidx];
						o1 = heapSize++;
						o2 = (o1 - 1) >> 1;
					do {
						if(o1 != 0){ o3 = angleTable[o2]; if(o3 > o0){
							angleTable[o1] = (short)o3;
							o1 = o2;
							o2 = ((o2 - 1) >> 1);
						}
						else { break; } } else { break; }
					}	while(true);
	
						angleTable[o1] = (short)o0;
					}
				}
			}
	
			// The sentinel sits just past the last heap slot, so the child comparison at j + 1
			// never reads a stale value. Entry indices must stay below 32767.
			angleTable[heapSize] = 32767;
		}

		// Skips the origin and size words, so the uncached path reads entries in sequence from
		// here.
		index += 4;

		do {
			if(dayArray != null){
				index = angleTable[0];

				if(index == 32767){
					return;
				}

				/* Pop every copy of this entry off the heap */
				do {
					// Sifts down without shrinking heapSize. The smaller child moves up each step,
					// and the vacated leaf gets the sentinel, which orders after every real entry.
					for(i = 0, j = 2 * i + 1; j < heapSize; i = j, j = 2 * i + 1){
						if(angleTable[j] > angleTable[j + 1]){
							j++;
						}

						angleTable[i] = angleTable[j];
					}

					angleTable[i] = (short)32767;
				}
				while(angleTable[0] == index);
			}
			
			stride = level[index++];

			if(stride == 0){
				return;
			}

			if(len > 1){
				state = level[index++];
			}
			else {
				state = 0;
			}

			mask = state;

			// The field count must stay at 6 or below, since the second set is stored at offset 6
			// of the 12-slot array.
			for(i = 0, offset = stride & 255; i < offset; i++, mask >>= 1){
				if((mask & 1) == 0){
					dialogLines[(i + 6)] = dialogLines[i] = level[index++];
				}
				else {
					dialogLines[i] = level[index + s0];
					dialogLines[(i + 6)] = level[index + s1];
					index += len;
				}
			}

			o1 = dialogLines[(2)];
			o2 = dialogLines[(8)];

			/* Blend the two RGB565 colours and expand to RGB888 */
			tempR0 = (o1 & 63488) * (65536 - m) + (o2 & 63488) * m >>> 13;
			tempG0 = (o1 & 2016) * (65536 - m) + (o2 & 2016) * m >>> 17;
			tempB0 = ((o1 & 31) * (65536 - m) + (o2 & 31) * m);

			// Scales each channel to 8 bits: red and blue by 33/4, green by 65/16. So 31 and 63
			// map to 255, and 0xFFFF gives 0xFFFFFF. Red sits at bit 27 before shifting and can
			// set the sign bit, hence the unsigned shift.
			graphics2.setColor(
				33 * tempR0 & ((255 << 16)) |
				65 * tempG0 & ((255 << 8)) |
				33 * tempB0 >>> 18 & 0xFF
			);

			// Entries with bit 14 set only change the colour, which stays in effect for the
			// following entries.
			if((stride & 16384) == 16384){
				continue;
			}

			trigger = false;
			if((stride & 32768) == 32768){
				trigger = true;
			}

			kind = stride & 16383;

			for(j = 0; j < 6; j++){
				temp = ((((dialogLines[(j + 6)] - dialogLines[j]) * m) + 32768) >> 16);
				// Slots 0 to 5 get the interpolated values, rounded to nearest. Slots 6 to 11 end
				// up holding the s0 values, so slot 8 read later comes from the nearer state.
				dialogLines[(j + 6)] = dialogLines[j];
				dialogLines[j] += temp;
			}
			
			if(trigger){
				int[] commands = dialogLines;
				
				if(!cheatMode && (!altMode || (cheatDetected >= 0 && cheatDetected < 16 ? cheatBuffer[cheatDetected] : 0) != 2) && (altMode || highScores[cameraX4] == 8) && id == 0){
					o1 = commands[8] >> 3;
					
					if((sprites[0].expiry > expiryLimit && ((o1 >= 28 && o1 <= 30) || (o1 >= 12 && o1 <= 15) || (o1 >= 16 && o1 <= 18) || (o1 >= 80 && o1 <= 82)))){
						// Setting field 8 to -1 makes case 1 skip drawing this entry.
						commands[8] = -1;
					}
					
					if(o1 >= 68 && o1 <= 72){
						sprites[0].x = commands[0];
						sprites[0].y = commands[1];
					}
					
					if(player.active){
						if((o1 >= 36 && o1 <= 40)){
							commands[8] = (672 | (commands[8] & 0x04));
						}
						
						if(o1 >= 24 && o1 <= 26){
							commands[8] = -1;
						}
					}
				}
			}

			x0 = dialogLines[0];
			y0 = dialogLines[1];

			if(flip == 4){
				switch(kind >> 8){
					case 0:
						x0 = - x0 - dialogLines[3];
						break;
					case 1:
						if(dialogLines[8] == -1){
							continue;
						}
						
						j = getFrameWidth(dialogLines[(8)] >> 3);
						
						if(((1 << (dialogLines[8] & 7)) & 0xCA) != 0){
							j = getFrameHeight(dialogLines[(8)] >> 3);
						}
						
						x0 = - x0 - (j & 1);
						dialogLines[8] ^= ((dialogLines[8] - 1) & 2) == 0 ? 7 : 4;
						
						break;
					case 3:
						x0 = -x0;
					default:
						break;
				}

				x0 += readMetaWord(id);
			}

			x0 += x;
			y0 += y;

			switch(kind >> 8){
				case 0:
					graphics2.fillRect(x0, y0, dialogLines[3], dialogLines[4]);
					break;
				case 2:
				{
					j = getFrameHeight(dialogLines[(2)] >> 3);
					i = getFrameWidth(dialogLines[(2)] >> 3);

					if(((1 << (dialogLines[2] & 7)) & 0xCA) != 0){
						temp = j;
						j = i;
						i = temp;
					}

					int left, top, right, bottom;

					left = x0;
					top = y0;
					right = x0 + dialogLines[3];
					bottom = y0 + dialogLines[4];

					if(left < clipX){
						left = clipX;
					}

					if(top < clipY){
						top = clipY;
					}

					if(right > (clipWidth + clipX)){
						right = (clipWidth + clipX);
					}

					if(bottom > (clipHeight + clipY)){
						bottom = (clipHeight + clipY);
					}

					// Clips to the intersection of the rectangle and the current clip; applyClip
					// afterwards restores it.
					graphics2.setClip(
						left,
						top,
						right - left,
						bottom - top
					);

					endX = x0 + dialogLines[3];
					endY = y0 + dialogLines[4];

					// Moves a negative start forward by whole tiles so the tiling keeps its phase.
					// For example, x0 = -250 with tile width 100 becomes -50.
					if(x0 < 0){
						x0 -= (x0 / i) * i;
					}

					if(y0 < 0){
						y0 -= (y0 / j) * j;
					}

					if(endX > 240){
						endX = 240;
					}

					if(endY > 320){
						endY = 320;
					}

					for(startY = y0; startY < endY; startY += j){
						for(startX = x0; startX < endX; startX += i){
							drawFrame((dialogLines[2] >> 3), startX, startY, 0, (dialogLines[(2)] & 7));
						}
					}

					applyClip();
					break;
				}
				case 1:
					if(dialogLines[(8)] == -1){
						continue;
					}

					drawFrame(((dialogLines[(8)] >> 3)), x0, y0, 3, (dialogLines[8] & 7));
					break;
			}
		} while(true);
	}
	
	private static int nextRandom(){
		if(random == null){
			random = new Random();
		}
		
		// Clearing the sign bit gives a value from 0 to 2^31 - 1.
		return random.nextInt() & 0x7FFFFFFF;
	}
	
	private static int absValue(int value){
		// Integer.MIN_VALUE comes back unchanged and still negative.
		return (value < 0 ? -value : value);
	}
	
	private static int readChecksum(){
		int i = 0;
		int sum = 0;
		// Bytes 20 to 23 hold the value big-endian; 0x01020304 is stored as 1, 2, 3, 4.
		for(i = 0, sum = 0; i < 4; i++){
			sum <<= 8;
			sum |= levelFlags[20 + i] & 255;
		}
		
		return sum;
	}
	
	private static void writeChecksum(int value){
		for(int i = 0; i < 4; i++){
			levelFlags[(23 - i)] = (byte)value;
			value >>= 8;
		}
	}
	
	private static void saveProgress(){
		writeRecord("tzlevels", levelFlags);

		// Record layout is the 15 collected counters, then completedCount, each a big-endian int,
		// 64 bytes in all; loadProgress reads them in the same order. Errors are dropped so the
		// options are still saved.
		try{
			byteBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteBuffer);
			
			for(int i = 0; i < 15; i++){
				dataOut.writeInt(collected[i]);
			}
			
			dataOut.writeInt(completedCount);
			byte[] data = byteBuffer.toByteArray();
			
			byteBuffer = null;
			dataOut = null;
			
			writeRecord("tzbugs", data);
		}
		catch(Exception ex){
		}

		saveOptions();
	}
	
	private static void loadProgress(){
		byte[] data = readRecord("tzbugs");
		
		if(data != null){
			// A short record throws midway. The counters already read are kept, and completedCount
			// is left unchanged.
			try{
				byteSource = new ByteArrayInputStream(data);
				dataIn = new DataInputStream(byteSource);
				
				for(int i = 0; i < 15; i++){
					collected[i] = dataIn.readInt();
				}
				
				completedCount = dataIn.readInt();
				
				byteSource = null;
				dataIn = null;
			}
			catch(Exception ex){
			}
		}
		
		levelFlags = readRecord("tzlevels");
		
		// Any record not exactly 29 bytes long is replaced by zeros, and the saved level is reset
		// to 20.
		if(levelFlags == null ||
			levelFlags.length != 29){
			levelFlags = new byte[29];
			
			for(int i = 0; i < levelFlags.length; i++){
				levelFlags[i] = 0;
			}

			writeRecord("tzlevels", levelFlags);
			optionsData[3] = 20;
			saveOptions();
		}
		
		savedChecksum = readChecksum();
		currentLevel = lastSelected = optionsData[3];
	}

	private static boolean isLevelUnlocked(int level){
		// Level 0 and levels 20 to 22 are always open. Level n in 1..19 needs a positive flag byte
		// at n - 1, so a negative byte counts as locked.
		return (level < 1 || level >= 20 || levelFlags[(level - 1)] > 0);
	}

	private static void setAction(int menu){
		int i;

		if(menu == 5){
			for(i = 0; i < 23; i++){
				// Writes the lock flag of each of the 23 levels into every fourth slot from 344 to
				// 432.
				indexTable[(278 + (((i + 16) << 2) + 2))] = (short)(isLevelUnlocked(i) ? 0 : 1);
			}
			
			// Rows 0 to 2 hold levels 20 to 22, followed by levels 0 to 19.
			if(currentLevel < 20){
				selectedRow = (currentLevel + 3);
			}
			else {
				selectedRow = (currentLevel - 20);
			}
		}
		
		if(menu == 2){
			hintShown = true;
		}
		
		indexTable[(308)] = (short)(altMode ? 2 : 0);
		brightness = actionState;
		actionState = menu;
		
		if(menu == 8){
			if(musicVolume == 22){
				musicVolume = 23;
			}
			else if(musicVolume == 21){
				musicVolume = 24;
			}
			else {
				musicVolume = 25;
			}

			showMenuEntry(musicVolume);
		}
		else if(menu == 0){
			if(exitRequested){
				if(gameOver){
					gameOver = false;

					lastSelected = currentLevel;
					currentLevel++;
					
					// Wraps the level number into 0..22.
					if(currentLevel < 0){
						currentLevel = 22;
					}
					
					if(currentLevel >= 23){
						currentLevel = 0;
					}
					
					if(highScores[cameraX4] == 5){
						if(currentLevel < 20){
							selectedRow = (currentLevel + 3);
						}
						else {
							selectedRow = (currentLevel - 20);
						}
					}

					optionsData[3] = (byte)currentLevel;
				}

				exitRequested = false;
				menuState = 3;
				pushMenu(5);
			}
			else if ((brightness == 6 || brightness == 7)) {
				menuState = 1;
				menuTimeout = (clock - (50 * 1000));
			}
			else if (menuState == 0) {
				menuState = 1;
				menuTimeout = (clock - (50 * 1000));
			}
		}
	}

	private static void buildMenu(int which){
		int i;
		int diamonds = 0;

		fadeLevel = -1;
		
		if(which == 7){
			String newstring = textTable[80];
			StringBuffer userBuffer;
			String s1;

			userBuffer = new StringBuffer();
			
			int l = 0;

			// Counts the levels whose flag byte has bit 0 set.
			for(int j = 0; j < 20; j++){
				if((levelFlags[j] & 1) != 0){
					l++;
				}
			}
			
			s1 = newstring;
			s1 = replacePlaceholder(s1, userBuffer.append((l)).toString(), 1);

			/* Number of set bits */
			int v = completedCount;

			// Example: completedCount 0b1011 gives 3.
			v = v - ((v >> 1) & 0x55555555);
			v = (v & 0x33333333) + ((v >> 2) & 0x33333333);
			v = (v + (v >> 4)) & 0xF0F0F0F;

			userBuffer = new StringBuffer();
			userBuffer.append(((v * 0x1010101) >> 24));
			s1 = replacePlaceholder(s1, userBuffer.toString(), 2);

			userBuffer = new StringBuffer();
			userBuffer.append(readChecksum());
			s1 = replacePlaceholder(s1, userBuffer.toString(), 3);

			prepareView(1024, s1, 0, (getFontHeight(0) + (getFontHeight(1024) * 2)), 240, (320 - ((getFontHeight(0) * 2) + (getFontHeight(1024) * 2))), 4, 4, 0, true);

			setPendingSlot(-1, true);

			menuStartTime = clock;
		}

		if(which == 6){
			String s1 = "";

			for(i = 0; i < 15; i++){
				diamonds = 0;

				// Only a positive counter selects code 6 instead of 5, while allLevelsComplete
				// accepts any nonzero counter.
				if(collected[i] > 0){
					diamonds = 1;
				}

				String entry = replacePlaceholder(textTable[77], new StringBuffer("\u001b").append((diamonds + 5)).append(':').toString(), 1);
				entry = replacePlaceholder(entry, new StringBuffer().append(textTable[(62 + i)]).toString(), 2);
				
				entry = replacePlaceholder(entry, new StringBuffer("\u0019").append((1000 + i)).append(':').toString(), 3);
				entry = replacePlaceholder(entry, new StringBuffer("\u0019").append((2000 + i)).append(':').toString(), 4);
				
				s1 = new StringBuffer().append(s1).append(entry).append("\n\n").toString();
			}

			// The extra text is added only while some of the 15 counters is zero.
			if(allLevelsComplete() == false){
				s1 = new StringBuffer().append(s1).append(textTable[78]).toString();
			}

			prepareView(1024, s1, 0, (getFontHeight(0) + (getFontHeight(1024) * 2)), 240, (320 - (getFontHeight(0) + (getFontHeight(1024) * 2))), 4, 4, 0, true);
			setPendingSlot(-1, true);

			menuStartTime = clock;
		}
	}

	private static boolean allLevelsComplete(){
		boolean complete = true;

		for(int i = 0; i < 15; i++){
			if(collected[i] == 0){
				complete = false;
				
				break;
			}
		}

		return complete;
	}

	private static void paintFrame(){
		repaintPending = false;

		// Mode 8 skips the background and the panels altogether.
		if(highScores[cameraX4] == 8){
			return;
		}

		graphics2.setColor(16751382);
		graphics2.fillRect(0, 0, 240, 320);

		if((anchorX == 1) || (anchorX == 4)){
			// The panel top is 6 in mode 0 and 12 otherwise, and its height shrinks to match, so
			// it always ends at 264.
			drawPanel(19, (highScores[cameraX4] == 0 ? 6 : 12), 202, 264 - (highScores[cameraX4] == 0 ? 6 : 12), true);
		}

		if(dialogOpen){
			drawPanel(dialogX, cameraX2, cameraY2, dialogHeight, true);
		}
		else {
			if(((anchorX == 5) || (anchorX == 0)) && !dialogOpen){
				drawPanel((120 - (measureLongestLabel() >> 1)), ((264 - (highScores[cameraX4] == 0 ? 6 : 12)) >> 1) + (highScores[cameraX4] == 0 ? 6 : 12) - (measureMenuWidth() >> 1), measureLongestLabel(), measureMenuWidth(), true);
			}
		}
	}
}
