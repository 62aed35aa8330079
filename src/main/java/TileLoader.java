/*
 * Reads the lane records: a total count, then for each 256-unit block of the map, row by row, a
 * byte item count and items of byte x, byte y and a short with a direction in its low three bits
 * and a length above them. Each start is the absolute position, and each end steps back by the
 * length along the direction tables and snaps to a multiple of 8. The static arrays are replaced
 * only after all reads succeed. total must cover every item.
 */
import java.io.DataInputStream;

public class TileLoader {
	public static int[] startX;
	public static int[] startY;
	public static int[] endX;
	public static int[] endY;
	public static int[] endJunction;
	public static int[] directions;

	// 구역별 지점 데이터 로딩
	public static void load(DataInputStream dis, GridCell[] cells, int gridSize,
			int cellSize, int mapWidth, int mapHeight) throws Exception {
		short total = dis.readShort();
        final int[] startX = new int[total];
        final int[] startY = new int[total];
        final int[] endX = new int[total];
        final int[] endY = new int[total];
        // endJunction is left all zeros here.
        final int[] endJunction = new int[total];
        final int[] directions = new int[total];
        int groupY = mapHeight * 16 / 256 + 1;
        int groupX = mapWidth * 16 / 256 + 1;
        int index = 0;
        for (int gy = 0; gy < groupY; ++gy) {
            for (int gx = 0; gx < groupX; ++gx) {
                final byte itemCount = dis.readByte();
                for (int i = 0; i < itemCount; ++i) {
                    final int x = (dis.readByte() & 0xFF) + gx * 256;
                    final int y = (dis.readByte() & 0xFF) + gy * 256;
                    final short value = dis.readShort();
                    // Computes (8 - low bits) & 7, because - binds tighter than &: 1 becomes 7, 3
                    // becomes 5 and 0 stays 0.
                    final int direction = 8 - (value & 0x7) & 0x7;
                    final int length = value >> 3;
                    final int ix = x - (length * GameState.dxTable[direction << 1] >> 8);
                    final int iy = y - (length * GameState.dyTable[direction << 1] >> 8);
                    // Rounds to the nearest multiple of 8: 13 becomes 17 >> 3 << 3 = 16.
                    final int sx = ix + 4 >> 3 << 3;
                    final int sy = iy + 4 >> 3 << 3;
                    startX[index] = x;
                    startY[index] = y;
                    endX[index] = sx;
                    endY[index] = sy;
                    directions[index] = direction;
                    ++index;
                }
            }
        }
        TileLoader.startX = startX;
        TileLoader.startY = startY;
        TileLoader.endX = endX;
        TileLoader.endY = endY;
        TileLoader.endJunction = endJunction;
        TileLoader.directions = directions;
 	}

}
