import java.io.DataInputStream;

/**
 * Per-point path data, indexed together by point number.
 */
public class TileLoader {
	public static int[] xs;
	public static int[] ys;
	public static int[] ox;
	public static int[] oy;
	public static int[] extra;
	public static int[] kinds;

	// 구역별 지점 데이터 로딩
	public static void load(DataInputStream dis, GridCell[] nodes, int scrollY,
			int scrollX, int mapWidth, int mapHeight) throws Exception {
		short total = dis.readShort();
        final int[] xs = new int[total];
        final int[] ys = new int[total];
        final int[] ox = new int[total];
        final int[] oy = new int[total];
        // extra is left all zeros here.
        final int[] extra = new int[total];
        final int[] kinds = new int[total];
        // The map is read in 256-pixel blocks, and each point stores one-byte x and y inside its
        // block.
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
                    // The low 3 bits give a direction, reversed as (8 - d) & 7, and the upper bits
                    // give a length. The end point steps back along that direction and is rounded
                    // to the nearest multiple of 8.
                    final int idx = 8 - (value & 0x7) & 0x7;
                    final int n = value >> 3;
                    final int ix = x - (n * GameState.dxTable[idx << 1] >> 8);
                    final int iy = y - (n * GameState.dyTable[idx << 1] >> 8);
                    final int sx = ix + 4 >> 3 << 3;
                    final int sy = iy + 4 >> 3 << 3;
                    xs[index] = x;
                    ys[index] = y;
                    ox[index] = sx;
                    oy[index] = sy;
                    kinds[index] = idx;
                    ++index;
                }
            }
        }
        TileLoader.xs = xs;
        TileLoader.ys = ys;
        TileLoader.ox = ox;
        TileLoader.oy = oy;
        TileLoader.extra = extra;
        TileLoader.kinds = kinds;
 	}

}
