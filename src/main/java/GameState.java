import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public class GameState {

	public static int gameState = 0;
	public static int frameCount = 0;
	public static long startTime = 0;
	public static int lives;
	public static int level = 0;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int stage = 0;
	public static boolean flagOn = false;
	public static Messages messages;
	public static final int[] indexes = { 0,1,2 };
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font menuFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final GridCell[] spawnPoolA = new GridCell[4];
	public static final GridCell[] spawnPoolB = new GridCell[3];
	public static final GridCell[] spawnPoolC = new GridCell[8];
	public static int spawnCount = 0;
	public static int blockX = 0;
	public static int blockY = 0;
    public static int viewX = 0;
    public static int viewY = 0;
	public static int cellSize;
	public static int gridSize;
	public static int slot;
	public static int lastIndex;
	public static PathFollower[] opponents;
	public static String[] labels;
    public static int selected = -1;
	public static byte[][] rawGrid;
	public static int[][] stats;
	public static final byte[][] flags = {
		{0, 0, 0, 0}, 
		{1, 1, 0, 0},
		{0, 0, 0, 0},
		{1, 1, 0, 0}
	};
	public static final int[] rowSpeeds = {5, 4, 6, 7};
	public static final int[] frameIds = {42, 41, 43, 44};
	public static final boolean unlocked[] = { false, true, true, true };
	public static int[][] tileBuckets;
	public static int[][] edgeMap;
	public static String[] names;
	public static int[] dxTable;
	public static int[] dyTable;
	public static int[] weights;
	public static int[] counters;
	public static int[] thresholds;
	public static int[] widths;
	public static int[] ranks;
	public static int[] values;
	public static int[] costs;
	public static int[] costTable = {45, 23, 31, 41, 26};
	public static int[] marks;
	public static int[] rowOffsets;
	public static int[] order;
	public static int[] extras;
	public static int[] cache;
	public static final int[] paletteA = {81, 85, 89, 93};
	public static final int[] paletteB = {97, 101};
	public static final int[] paletteC = {105, 109};
	public static final int[] paletteD = {113, 117};
	public static String[] texts;
	public static String[] lines;
    public static int[] sqrtTable;
    private static final byte[] randomBytes;
    private static int noiseIndex;

    static {
        GameState.noiseIndex = 0;
        final Random random = new Random(System.currentTimeMillis());
        randomBytes = new byte[50];
        for (int n = 0; n < 50; ++n) {
            // Each byte lies in 0..126, because the remainder of nextInt() by 127 is in -126..126
            // and abs is taken before the narrowing cast.
            GameState.randomBytes[n] = (byte)Math.abs(random.nextInt() % 127);
        }
    }
    
    /**
     * Moves the four-by-four flags grid forward and returns 60, 61 or -1 when nothing fires. At
     * most one branch of the if-chain runs per call; the unlocked[3] check always runs after it.
     */
    public static int unlockFor(final int currentx, final int targetx) {
        int unlockEffectId = -1;
        if (flags[1][0] == 2 && flags[1][1] == 2 && unlocked[1]) {
            unlocked[1] = false;
            flags[1][2] = 1;
            unlockEffectId = 60;
        }
        else if (flags[1][3] == 2 && flags[0][0] == 0) {
            flags[0][0] = 1;
            unlockEffectId = 61;
        }
        else if (flags[0][3] == 2 && unlocked[2]) {
        	unlocked[2] = false;
            unlockEffectId = 60;
       }
        else if (flags[3][0] == 2 && flags[3][1] == 2 && flags[3][2] == 0) {
            flags[3][2] = 1;
        }
        else if (flags[3][3] == 2 && flags[2][0] == 0) {
            flags[2][0] = 1;
            unlockEffectId = 61;
        }
    	// Clearing unlocked[3] needs flags[i][3] == 2 in every one of the four rows.
    	if (unlocked[3]) {
    		boolean clear = true;
    		for (int i = 0; i < 4; i++) {
    			if (flags[i][3] != 2)
    				clear = false;
    		}
    		if (clear && unlocked[3])  {
    			unlocked[3] = false;
               	unlockEffectId = 60;
    		}
    	}
        // Only sets an entry that is still 0, so a 2 that has already been reached is never
        // lowered back to 1.
        if (targetx < 3 &&   
        		(currentx == 0 || 
        		 currentx == 1 && targetx >= 2 || 
        		 currentx == 2 || 
        		 currentx == 3 && targetx >= 2)	) {
        		if (flags[currentx][targetx + 1] == 0) flags[currentx][targetx + 1] = 1;
        }	                  	                        

        return unlockEffectId;
    }

	// 레코드 저장
	public static void saveRecord(int idx, byte[] data) {
		try {
			RecordStore.deleteRecordStore(Integer.toString(idx));
		} catch (Exception ex) {
		}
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
		return buffer;
	}

	// 게임 상태 읽기
	public static void loadState() {
		try {
			byte[] data = loadRecord(0);
			int pos = 0;
			SoundPlayer.setEnabled(data[pos++] == 1);
			flagOn = data[pos++] == 1;
			for (int i = 0; i < 4; i++)
				unlocked[i] = (data[pos++] == 1);
			for (int i = 0; i < flags.length; i++) {
				for (int j = 0; j < flags[i].length; j++)
					flags[i][j] = data[pos++];
			}
			for (int i = 0; i < stats.length; i++) {
				for (int j = 0; j < stats[i].length; j++) {
					// Each stat is two big-endian bytes read as unsigned, so the range is
					// 0..65535. For example, bytes 0x01 0x2C give 300.
					stats[i][j] = ((data[pos] << 8) & 65280) | (data[pos + 1] & 255);
					pos += 2;
				}
			}
			// The length is one signed byte, so a text of 128 or more characters saved by
			// saveState comes back negative and makes the String constructor throw.
			byte len = data[pos++];
			String toastMsg = new String(data, pos, len);
			GameState.messages = new Messages(6, toastMsg);
			pos += len;
		} catch (Exception ex) {
		}
	}

	// 게임 상태 저장
	public static void saveState() {
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			bs.write(SoundPlayer.isEnabled() ? 1 : 0);
			bs.write(flagOn ? 1 : 0);
			for (int i = 0; i < 4; i++)
				bs.write(unlocked[i] ? 1 : 0);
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
			String toastMsg = messages.getText();
			bs.write(toastMsg.length());
			for (int i = 0; i < toastMsg.length(); i++)
				bs.write(toastMsg.charAt(i));
			saveRecord(0, bs.toByteArray());
		} catch (Exception ex) {
		}
	}

	// 16방향 섹터 구하기
	public static byte angleSector(int x, int y) {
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
			// Uses y > 0, so points on the negative x axis go to the lower branch and still give
			// sector 8.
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
		texts = new String[123];
		readLines(name, texts, texts.length);
		// The Messages object is seeded from line 33 of the text file.
		messages = new Messages(6, texts[33]);
	}

	public static void loadLines(String name) {
		lines = new String[72];
		readLines(name, lines, lines.length);
	}

	static void readLines(String name, String[] array, int len) {
		InputStream in = Midtown.instance.getClass().getResourceAsStream(name);
		try {
			for (int i = 0; i < len; i++) {
				array[i] = readLine(in);
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * A line ends at CR or end of stream, and LF is skipped, so CRLF files work. Bytes are taken
	 * as Latin-1 characters.
	 */
	private static String readLine(InputStream in) throws Exception {
		StringBuffer s = new StringBuffer();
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
		byte value = randomBytes[noiseIndex];
		if (noiseIndex < 49)
			noiseIndex++;
		else
			noiseIndex = 0;
		return value;
	}

    // 테이블을 이용한 정수 제곱근
    public static int isqrt(final int n) {
        if (n < 65536) {
            if (n >= 256) {
                int n3;
                if (n >= 4096) {
                    if (n >= 16384) {
                        final int n2 = sqrtTable[n >> 8];
                        n3 = n2 + 1;
                    }
                    else {
                        n3 = (sqrtTable[n >> 6] >> 1) + 1;
                    }
                }
                else if (n >= 1024) {
                    n3 = (sqrtTable[n >> 4] >> 2) + 1;
                }
                else {
                    n3 = (sqrtTable[n >> 2] >> 3) + 1;
                }
                return (n3 * n3 > n) ? (n3 - 1) : n3;
            }
            if (n >= 0) {
              return sqrtTable[n] >> 4;
            }
            return 0;
        }
        else {
            if (n < 16777216) {
                int n5;
                if (n >= 1048576) {
                    if (n >= 4194304) {
                        n5 = sqrtTable[n >> 16] << 4;
                    }
                    else {
                        n5 = sqrtTable[n >> 14] << 3;
                    }
                }
                else if (n >= 262144) {
                    n5 = sqrtTable[n >> 12] << 2;
                }
                else {
                    n5 = sqrtTable[n >> 10] << 1;
                }
                // Does one Newton step, (g + 1 + n/g) / 2, because + binds tighter than >>. The
                // last check lowers the result by one if it overshoots.
                final int n6 = n5 + 1 + n / n5 >> 1;
                return (n6 * n6 > n) ? (n6 - 1) : n6;
            }
            int n4;
            if (n >= 268435456) {
                if (n >= 1073741824) {
                    n4 = sqrtTable[n >> 24] << 8;
                }
                else {
                    n4 = sqrtTable[n >> 22] << 7;
                }
            }
            else if (n >= 67108864) {
                n4 = sqrtTable[n >> 20] << 6;
            }
            else {
                n4 = sqrtTable[n >> 18] << 5;
            }
            // Inputs this large get two Newton steps before the final check.
            final int n6 = n4 + 1 + n / n4 >> 1;
            final int n7 = n6 + 1 + n / n6 >> 1;
            return (n7 * n7 > n) ? (n7 - 1) : n7;
        }
    }

}
