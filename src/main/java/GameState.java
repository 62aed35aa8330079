/*
 * Holds the game's shared static state and the helpers around it: fonts, text-id tables, car
 * locks, the progress grid, racer stats and the spawn pools that WalkerManager reads directly.
 * unlockFor advances the progress grid and car locks. saveState and loadState write and read one
 * byte layout in record store 0 through saveRecord and loadRecord. loadTexts and loadLines fill
 * the string tables from resources one line at a time. angleSector, isqrt and nextNoise are
 * integer helpers; isqrt needs sqrtTable filled first, and loadState needs stats allocated before
 * it can restore stats and the name.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public class GameState {

	public static int nextMode = 0;
	public static int mode = 0;
	public static long startTime = 0;
	public static int modeTicks;
	public static int cursor = 0;
	public static int mapIndex = 0;
	public static int track = 0;
	public static int selectedCar = 0;
	public static boolean vibrationOn = false;
	public static Messages nameField;
	public static final int[] logoImages = { 0,1,2 };
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font menuFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final GridCell[] blockCells = new GridCell[4];
	public static final GridCell[] spawnPoolB = new GridCell[3];
	public static final GridCell[] spawnPoolC = new GridCell[8];
	/**
	 * Number of filled entries in spawnPoolC; WalkerManager takes a noise value modulo this, so it
	 * must be nonzero before walkers respawn from pool C.
	 */
	public static int spawnCount = 0;
	public static int blockX = 0;
	public static int blockY = 0;
    public static int viewX = 0;
    public static int viewY = 0;
	public static int cellSize;
	public static int gridSize;
	public static int playerCellX;
	public static int playerCellY;
	public static PathFollower[] opponents;
	public static String[] racerNames;
    public static int messageTime = -1;
	public static byte[][] rawGrid;
	public static int[][] stats;
	/**
	 * Four rows of four progress entries; unlockFor moves entries from 0 to 1 and tests for 2, and
	 * saveState writes the grid byte for byte.
	 */
	public static final byte[][] flags = {
		{0, 0, 0, 0}, 
		{1, 1, 0, 0},
		{0, 0, 0, 0},
		{1, 1, 0, 0}
	};
	public static final int[] carImages = {5, 4, 6, 7};
	public static final int[] carPictures = {42, 41, 43, 44};
	/**
	 * Parallel to carImages and carPictures; only entry 0 starts unlocked, and unlockFor clears
	 * the other three.
	 */
	public static final boolean carLocked[] = { false, true, true, true };
	public static int[][] carStats;
	public static int[][] carHandling;
	public static String[] rankingNames;
	public static int[] dxTable;
	public static int[] dyTable;
	public static int[] mainMenuTexts;
	public static int[] rankingTexts;
	public static int[] checkpointTexts;
	public static int[] lostTexts;
	public static int[] optionTexts;
	public static int[] trackPanelTexts;
	public static int[] carStatTexts;
	public static int[] pauseMenuTexts = {45, 23, 31, 41, 26};
	public static int[] trackNameTexts;
	public static int[] wonTexts;
	public static int[] raceHelpTexts;
	public static int[] statsHeaderTexts;
	public static int[] carNameTexts;
	public static final int[] trackNameBase = {81, 85, 89, 93};
	public static final int[] storyBeforeBase = {97, 101};
	public static final int[] storyWonBase = {105, 109};
	public static final int[] storyLostBase = {113, 117};
	public static String[] texts;
	public static String[] lines;
    public static int[] sqrtTable;
    private static final byte[] randomBytes;
    private static int noiseIndex;

    static {
        GameState.noiseIndex = 0;
        // Seeded from the clock, so each run gets a different noise sequence.
        final Random random = new Random(System.currentTimeMillis());
        randomBytes = new byte[50];
        for (int n = 0; n < 50; ++n) {
            // The remainder of nextInt by 127 lies in -126..126, so after Math.abs every byte is
            // 0..126.
            GameState.randomBytes[n] = (byte)Math.abs(random.nextInt() % 127);
        }
    }
    
    /**
     * Moves the four-by-four flags grid forward and returns 60, 61 or -1 when nothing fires. At
     * most one branch of the if-chain runs per call; the carLocked[3] check always runs after it.
     */
    public static int unlockFor(final int difficulty, final int track) {
        // Stays -1 when the matching branch sets no message, as the flags[3][0]/[3][1] branch
        // does, unless the carLocked[3] check below sets 60.
        int messageId = -1;
        // Each branch sets the very car lock or flag that its own test requires, so the same
        // branch cannot match on two calls in a row.
        if (flags[1][0] == 2 && flags[1][1] == 2 && carLocked[1]) {
            carLocked[1] = false;
            flags[1][2] = 1;
            messageId = 60;
        }
        else if (flags[1][3] == 2 && flags[0][0] == 0) {
            flags[0][0] = 1;
            messageId = 61;
        }
        else if (flags[0][3] == 2 && carLocked[2]) {
        	carLocked[2] = false;
            messageId = 60;
       }
        else if (flags[3][0] == 2 && flags[3][1] == 2 && flags[3][2] == 0) {
            flags[3][2] = 1;
        }
        else if (flags[3][3] == 2 && flags[2][0] == 0) {
            flags[2][0] = 1;
            messageId = 61;
        }
    	// Clearing carLocked[3] needs flags[i][3] == 2 in every one of the four rows.
    	if (carLocked[3]) {
    		boolean clear = true;
    		for (int i = 0; i < 4; i++) {
    			if (flags[i][3] != 2)
    				clear = false;
    		}
    		if (clear && carLocked[3])  {
    			carLocked[3] = false;
               	messageId = 60;
    		}
    	}
        // Independently of the chain, marks the entry after the given track as reachable:
        // difficulties 0 and 2 do this for tracks 0 to 2, difficulties 1 and 3 only for track 2.
        // For example, difficulty 1 with track 2 sets flags[1][3] to 1 if it was 0; an entry
        // already at 2 is left alone.
        if (track < 3 &&   
        		(difficulty == 0 || 
        		 difficulty == 1 && track >= 2 || 
        		 difficulty == 2 || 
        		 difficulty == 3 && track >= 2)	) {
        		if (flags[difficulty][track + 1] == 0) flags[difficulty][track + 1] = 1;
        }	                  	                        

        return messageId;
    }

	// 레코드 저장
	public static void saveRecord(int idx, byte[] data) {
		// Deleting the whole store first makes the new data record 1 of a new store, the id
		// loadRecord reads; the delete throws when no store exists yet, and that is ignored.
		try {
			RecordStore.deleteRecordStore(Integer.toString(idx));
		} catch (Exception ex) {
		}
		// Any failure while writing is swallowed, so the caller cannot tell whether anything was
		// saved.
		try {
			RecordStore rs = RecordStore.openRecordStore(Integer.toString(idx),
					true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	// 레코드 로딩
	public static byte[] loadRecord(int idx) {
		byte[] buffer = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(Integer.toString(idx),
					false);
			if (rs != null) {
				buffer = rs.getRecord(1);
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		// Null when the store does not exist or reading fails.
		return buffer;
	}

	// 게임 상태 읽기
	public static void loadState() {
		// Layout: sound byte, vibration byte, four car-lock bytes, the sixteen flags bytes, each
		// stats entry as two big-endian bytes, then a one-byte name length and the name bytes. A
		// null record or short data throws and is caught, keeping every field read before the
		// failure and leaving the rest unchanged.
		try {
			byte[] data = loadRecord(0);
			int pos = 0;
			SoundPlayer.setEnabled(data[pos++] == 1);
			vibrationOn = data[pos++] == 1;
			for (int i = 0; i < 4; i++)
				carLocked[i] = (data[pos++] == 1);
			for (int i = 0; i < flags.length; i++) {
				for (int j = 0; j < flags[i].length; j++)
					flags[i][j] = data[pos++];
			}
			for (int i = 0; i < stats.length; i++) {
				for (int j = 0; j < stats[i].length; j++) {
					// Rebuilds an unsigned 16-bit value: bytes 0x01 and 0x2C give 256 + 44 = 300.
					stats[i][j] = ((data[pos] << 8) & 65280) | (data[pos + 1] & 255);
					pos += 2;
				}
			}
			byte len = data[pos++];
			String name = new String(data, pos, len);
			// Replaces the name loadTexts seeded, so loadTexts has to run before this or it
			// overwrites the restored name.
			GameState.nameField = new Messages(6, name);
			pos += len;
		} catch (Exception ex) {
		}
	}

	// 게임 상태 저장
	public static void saveState() {
		// The field order must match loadState. Stats keep only their low 16 bits, and the name
		// length and each character are written as one byte, so values above 255 lose their high
		// bits.
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			bs.write(SoundPlayer.isEnabled() ? 1 : 0);
			bs.write(vibrationOn ? 1 : 0);
			for (int i = 0; i < 4; i++)
				bs.write(carLocked[i] ? 1 : 0);
			for (int i = 0; i < flags.length; i++) {
				for (int j = 0; j < flags[i].length; j++)
					bs.write(flags[i][j]);
			}
			for (int i = 0; i < stats.length; i++) {
				for (int j = 0; j < stats[i].length; j++) {
					bs.write((stats[i][j] & 65280) >> 8);
					bs.write(stats[i][j] & 255);
				}
			}
			// A null nameField throws here, and nothing is saved.
			String name = nameField.getText();
			bs.write(name.length());
			for (int i = 0; i < name.length(); i++)
				bs.write(name.charAt(i));
			saveRecord(0, bs.toByteArray());
		} catch (Exception ex) {
		}
	}

	// 16방향 섹터 구하기
	public static byte angleSector(int x, int y) {
		// Returns -1 only for the zero vector; otherwise one of sixteen sectors, 0 toward positive
		// x, 4 toward positive y, 8 toward negative x and 12 toward negative y, by comparing y
		// with x times four ratios over 1024. Example: x=100, y=10 gives 100*204 >> 10 = 19 > 10,
		// so sector 0; x=100, y=50 fails that but 100*684 >> 10 = 66 > 50, so sector 1.
		byte dir = -1;
		if (x == 0 && y == 0)
			return dir;
		if (x >= 0) {
			if (y >= 0) {
				if (((x * 204) >> 10) > y)
					return 0;
				else if (((x * 684) >> 10) > y)
					return 1;
				else if (((x * 1532) >> 10) > y)
					return 2;
				else if (((x * 5147) >> 10) > y)
					return 3;
				else
					return 4;
			} else {
				if (((x * 204) >> 10) > -y)
					return 0;
				else if (((x * 684) >> 10) > -y)
					return 15;
				else if (((x * 1532) >> 10) > -y)
					return 14;
				else if (((x * 5147) >> 10) > -y)
					return 13;
				else
					return 12;
			}
		} else {
			// Negated ratios keep the products positive; sectors run from 8 down to 4 for positive
			// y and from 8 up to 12 otherwise, and y equal to 0 takes the second group.
			if (y > 0) {
				if (((x * (-204)) >> 10) > y)
					return 8;
				else if (((x * (-684)) >> 10) > y)
					return 7;
				else if (((x * (-1532)) >> 10) > y)
					return 6;
				else if (((x * (-5147)) >> 10) > y)
					return 5;
				else
					return 4;
			} else {
				if (((x * (-204)) >> 10) > -y)
					return 8;
				else if (((x * (-684)) >> 10) > -y)
					return 9;
				else if (((x * (-1532)) >> 10) > -y)
					return 10;
				else if (((x * (-5147)) >> 10) > -y)
					return 11;
				else
					return 12;
			}
		}
	}

	public static void loadTexts(String name) {
		// Reads exactly 123 lines; lines past the end of the file come back as empty strings.
		texts = new String[123];
		readLines(name, texts, texts.length);
		// The name field is seeded from line 33 of the text file.
		nameField = new Messages(6, texts[33]);
	}

	public static void loadLines(String name) {
		lines = new String[72];
		readLines(name, lines, lines.length);
	}

	static void readLines(String name, String[] array, int len) {
		// A missing resource makes the first read throw, which is ignored and leaves the array
		// unfilled.
		InputStream in = Midtown.instance.getClass().getResourceAsStream(name);
		try {
			for (int i = 0; i < len; i++) {
				array[i] = readLine(in);
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	private static String readLine(InputStream in) throws Exception {
		StringBuffer s = new StringBuffer();
		// Each byte becomes one char, with no decoding. A carriage return ends the line and line
		// feeds are dropped, so CR and CRLF endings both work, while LF-only files come back as
		// one line.
		while (true) {
			int ch = in.read();
			if (ch == 0x000D) {
				break;
			} else if (ch == 0x000A) {
			} else if (ch == -1) {
				break;
			} else
				s.append((char) ch);
		}
		return s.toString();
	}

	// 난수 발생
	public static int nextNoise() {
		// Walks the fifty bytes in order and wraps after index 49, so the values repeat every
		// fifty calls.
		byte value = randomBytes[noiseIndex];
		if (noiseIndex < 49)
			noiseIndex++;
		else
			noiseIndex = 0;
		return value;
	}

    // 테이블을 이용한 정수 제곱근
    public static int isqrt(final int n) {
        // Returns the floor square root while reading sqrtTable only below index 256. Each range
        // shifts n right by an even amount so that the index lands there, then scales the entry.
        if (n < 65536) {
            if (n >= 256) {
                int root;
                if (n >= 4096) {
                    if (n >= 16384) {
                        final int entry = sqrtTable[n >> 8];
                        root = entry + 1;
                    }
                    else {
                        root = (sqrtTable[n >> 6] >> 1) + 1;
                    }
                }
                else if (n >= 1024) {
                    root = (sqrtTable[n >> 4] >> 2) + 1;
                }
                else {
                    root = (sqrtTable[n >> 2] >> 3) + 1;
                }
                // If root squared exceeds n, the estimate was one too high. Below 256 the entry
                // shifted right four bits is returned directly, and negative n gives 0.
                return (root * root > n) ? (root - 1) : root;
            }
            if (n >= 0) {
              return sqrtTable[n] >> 4;
            }
            return 0;
        }
        else {
            if (n < 16777216) {
                int estimate;
                if (n >= 1048576) {
                    if (n >= 4194304) {
                        estimate = sqrtTable[n >> 16] << 4;
                    }
                    else {
                        estimate = sqrtTable[n >> 14] << 3;
                    }
                }
                else if (n >= 262144) {
                    estimate = sqrtTable[n >> 12] << 2;
                }
                else {
                    estimate = sqrtTable[n >> 10] << 1;
                }
                // One rounded Newton step, (estimate + 1 + n/estimate) >> 1, because + binds
                // tighter than >>, followed by the same one-down correction; the largest range
                // takes two steps.
                final int refined = estimate + 1 + n / estimate >> 1;
                return (refined * refined > n) ? (refined - 1) : refined;
            }
            int estimate;
            if (n >= 268435456) {
                if (n >= 1073741824) {
                    estimate = sqrtTable[n >> 24] << 8;
                }
                else {
                    estimate = sqrtTable[n >> 22] << 7;
                }
            }
            else if (n >= 67108864) {
                estimate = sqrtTable[n >> 20] << 6;
            }
            else {
                estimate = sqrtTable[n >> 18] << 5;
            }
            final int refined = estimate + 1 + n / estimate >> 1;
            final int refinedAgain = refined + 1 + n / refined >> 1;
            return (refinedAgain * refinedAgain > n) ? (refinedAgain - 1) : refinedAgain;
        }
    }

}
