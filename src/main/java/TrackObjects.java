/*
 * Reads map objects from a stream and stores them in parallel static arrays, grouped so that each
 * grid cell's objects occupy one contiguous slot range; the car can then knock them around.
 * `loadObjects` must run first, since it allocates the arrays and sets every cell's `lightStart`
 * and `lightCount`. `checkPlayerHit` starts an object moving by setting its `knockTicks` and
 * velocity, and `moveKnocked` then advances it. Both look only at the four cells in
 * `GameState.blockCells`.
 */
import java.io.DataInputStream;

public class TrackObjects {
    /**
     * Cleared at the start of each `checkPlayerHit`, so `isHit` reports only the latest call.
     */
    private static boolean hitThisFrame = false;
    public static byte[][] knockedFrames;
    public static int[] velX;
    public static int[] velY;
    public static int[] posX;
    public static int[] junction;
    public static byte[] directions;
    public static int[] posY;
    public static int[] knockTicks;

    public static boolean isHit() {
        return hitThisFrame;
    }

    public static void loadObjects(DataInputStream dataInputStream, GridCell[] gridCell, int gridSize, int cellSize, int mapWidth, int mapHeight)
            throws Exception {
        short total = dataInputStream.readShort();
        int[] xs = new int[total];
        int[] ys = new int[total];
        int[] types = new int[total];
        byte[] objectKinds = new byte[total];
        int read = 0;
        // The stream is laid out in blocks of 256 units, row by row; `mapWidth` 40 gives 40 * 16 /
        // 256 + 1 = 3 columns.
        int cols = mapWidth * 16 / 256 + 1;
        int rows = mapHeight * 16 / 256 + 1;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Each block has a count byte, then four bytes per object: the x and y offsets
                // within the block, a type and a kind.
                byte inBlock = dataInputStream.readByte();
                for (int n = 0; n < inBlock; n++) {
                    xs[read] = (dataInputStream.readByte() & 0xff) + x * 256;
                    ys[read] = (dataInputStream.readByte() & 0xff) + y * 256;
                    types[read] = dataInputStream.readByte() & 0xff;
                    objectKinds[read] = dataInputStream.readByte();
                    read++;
                }

            }

        }

        posX = new int[total];
        posY = new int[total];
        junction = new int[total];
        directions = new byte[total];
        knockTicks = new int[total];
        velX = new int[total];
        velY = new int[total];
        // Sort the objects into grid cells so each cell covers a contiguous range
        int index = 0;
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                // lightStart is the first slot of the cell; lightCount, set after the scan, is how
                // many slots it holds.
                gridCell[row * gridSize + col].lightStart = index;
                // Every cell rescans all objects, so loading costs cells × total checks; objects
                // that fall outside every cell are not copied and leave trailing slots unused.
                for (int src = 0; src < total; src++) {
                    if (xs[src] >= col * cellSize && xs[src] < (col + 1) * cellSize && ys[src] >= row * cellSize && ys[src] < (row + 1) * cellSize) {
                        posX[index] = xs[src];
                        // Stored 7 units above the point read from the stream.
                        posY[index] = ys[src] - 7;
                        junction[index] = SpriteTable.groupIndex[types[src]];
                        directions[index] = objectKinds[src];
                        knockTicks[index] = 0;
                        index++;
                    }
                }

                gridCell[row * gridSize + col].lightCount = index - gridCell[row * gridSize + col].lightStart;
            }

        }

        xs = null;
        ys = null;
    }

    public static void moveKnocked(int delta, TileMap tileMap) {
        GridCell currentCell = tileMap.cells[GameState.playerCellY * GameState.gridSize + GameState.playerCellX];
        for (int k = 0; k < 4; k++) {
            GridCell cell = GameState.blockCells[k];
            for (int l = 0; l < cell.lightCount; l++) {
                int index = cell.lightStart + l;
                // knockTicks runs from 1 upward once hit. The object drifts while the count is at
                // most 20, pauses from 21 to 39, then drifts again.
                if (knockTicks[index] < 40 && knockTicks[index] > 20) {
                    knockTicks[index]++;
                    continue;
                }
                if (knockTicks[index] > 0) {
                    // Velocity is scaled by `delta` and shifted right by 26; for example, `velX`
                    // 0x400000 with `delta` 16 moves the object 1 unit per call.
                    posX[index] += delta * velX[index] >> 26;
                    posY[index] += delta * velY[index] >> 26;
                    knockTicks[index]++;
                }
            }

        }

    }

    public final static void checkPlayerHit(int delta, TileMap tileMap, Camera car) {
        hitThisFrame = false;
        GridCell currentCell = tileMap.cells[GameState.playerCellY * GameState.gridSize + GameState.playerCellX];
        for (int k = 0; k < 4; k++) {
            GridCell cell = GameState.blockCells[k];
            for (int l = 0; l < cell.lightCount; l++) {
                int index = cell.lightStart + l;
                // Only untouched objects (knockTicks 0) inside the car's extents can be hit.
                if (knockTicks[index] == 0 && Math.abs((car.originX >> 16) - posX[index]) <= 4 + (car.resultX >> 16)
                        && Math.abs((car.originY >> 16) - (posY[index] + -8 + 8)) <= car.resultY >> 16) {
                    // `knockTicks` 1 marks the object as moving, so it cannot be hit again and
                    // `moveKnocked` starts drifting it.
                    knockTicks[index]++;
                    // The object takes half the car's velocity, and the car keeps 4/5 of its
                    // own.
                    velX[index] = car.dirX >> 1;
                    velY[index] = car.dirY >> 1;
                    // Integer scaling: a `dirX` of 100000 gives the object 50000 and leaves the
                    // car 80000. Several objects hit in one call each cut the car's speed again.
                    car.dirX = car.dirX * 4 / 5;
                    car.dirY = car.dirY * 4 / 5;
                    hitThisFrame = true;
                }
            }

        }

    }
}
