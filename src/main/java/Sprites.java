/*
 * Loads sprites that a car can strike, groups them by grid cell, and then detects and animates
 * strikes each frame. loadSprites fills the parallel static arrays (types, positions, states,
 * speeds) so that each GridCell's objectStart and objectCount name a contiguous run of them.
 * checkHits tests the Camera against untouched sprites in the four cells of GameState.blockCells
 * and starts any that touch it, and updateSprites then moves the started ones. All three methods
 * share these arrays, so loadSprites must run first and the cells in GameState.blockCells must
 * index into what it built.
 */
import java.io.DataInputStream;

public class Sprites {

    public static byte[] types;
    public static int[] xPositions, yPositions, states, xSpeeds, ySpeeds;

    private static boolean hitFlag = false;

    public static final int[] frameCounts = { 3, 3, 3 };

    public static final byte[] sizes = { 11, 8, 7 };

    // A moving sprite pauses while its state counter lies strictly between
    // minFrame and maxFrame of its type
    public static final int[] minFrame = {
        (sizes[0] - 1) * frameCounts[0],
        (sizes[1] - 1) * frameCounts[1],
        (sizes[2] - 1) * frameCounts[2]
    };

    /**
     * For type 0, minFrame is (11-1)*3 = 30 and maxFrame is (10+11)*3 = 63, so a struck sprite
     * moves while its counter is 1 to 30, stands still from 31 to 62, and moves again from 63 on.
     */
    public static final int[] maxFrame = {
        (10 + sizes[0]) * frameCounts[0],
        (10 + sizes[1]) * frameCounts[1],
        (10 + sizes[2]) * frameCounts[2]
    };
    public static byte[] anchorX = { 24, 0, 56 };
    public static byte[] anchorY = { 19, 18, 19 };
    /**
     * These tables are indexed by sprite type; loadSprites uses widths to shift the spawn y, and
     * checkHits uses heights for the x reach.
     */
    public static byte[] widths = { 32, 24, 28 };
    public static byte[] heights = { 8, 8, 11 };

    public static byte[][] frameWidths, frameHeights, frameOffsetX, frameOffsetY, frameSourceX, frameSourceY;

    /**
     * Reads a count, then for each 256-pixel block in row-major order a byte count followed by (x
     * offset, y offset, type) bytes, and then copies the spawns into the static arrays grouped by
     * cell. A spawn lying in no cell is dropped, so fewer than count slots may be filled, and more
     * records than count throw.
     */
    public static void loadSprites(DataInputStream stream, GridCell[] cells,
                                   int gridSize, int cellSize,
                                   int mapWidth, int mapHeight) throws Exception {
        short count = stream.readShort();
        int[] spawnX = new int[count];
        int[] spawnY = new int[count];
        byte[] spawnTypes = new byte[count];
        int read = 0;
        // Blocks span 256 pixels and tiles 16 pixels, so a map 100 tiles wide gives 1600/256 + 1 =
        // 7 block columns.
        int blocksX = mapWidth * 16 / 256 + 1;
        int blocksY = mapHeight * 16 / 256 + 1;
        for (int by = 0; by < blocksY; by++) {
            for (int bx = 0; bx < blocksX; bx++) {
                byte inBlock = stream.readByte();
                for (int n = 0; n < inBlock; n++) {
                    // Offsets are read as unsigned bytes and added to the block origin.
                    spawnX[read] = (stream.readByte() & 255) + bx * 256;
                    spawnY[read] = (stream.readByte() & 255) + by * 256;
                    spawnTypes[read] = stream.readByte();
                    read++;
                }
            }
        }
        xPositions = new int[count];
        yPositions = new int[count];
        types = new byte[count];
        xSpeeds = new int[count];
        ySpeeds = new int[count];
        states = new int[count];
        int out = 0;
        // Each cell's run starts where the previous cell's run ended, so runs follow row-major
        // cell order; every cell rescans all spawns.
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                cells[row * gridSize + col].objectStart = out;
                for (int k = 0; k < count; k++) {
                    if (spawnX[k] >= col * cellSize
                            && spawnX[k] < (col + 1) * cellSize
                            && spawnY[k] >= row * cellSize
                            && spawnY[k] < (row + 1) * cellSize) {
                        xPositions[out] = spawnX[k];
                        // The y is moved by 8 minus half the type's width, so type 0 (width 32)
                        // lands 8 pixels above its spawn.
                        yPositions[out] = spawnY[k]
                                + 8 - widths[spawnTypes[k]] / 2;
                        types[out] = spawnTypes[k];
                        states[out] = 0;
                        out++;
                    }
                }
                cells[row * gridSize + col].objectCount = out
                        - cells[row * gridSize + col].objectStart;
            }
        }
        Object clearedX = null;
        Object clearedY = null;
        Object clearedTypes = null;
    }

    /**
     * Reports only the latest checkHits call, because that call clears the flag before testing.
     */
    public static boolean wasHit() {
        return hitFlag;
    }

    /**
     * Checks whether the given object collides with any untouched sprite in
     * the nearby pools.  On contact, the sprite's state counter starts, its
     * velocity is set from the object's velocity (halved), and the object is
     * slowed by 10%.
     */
    public static final void checkHits(int unused, TileMap map, Camera car) {
        hitFlag = false;
        GridCell cell = map.cells[GameState.playerCellY * GameState.gridSize
                                  + GameState.playerCellX];
        for (int poolIdx = 0; poolIdx < 4; poolIdx++) {
            GridCell pool = GameState.blockCells[poolIdx];
            for (int s = 0; s < pool.objectCount; s++) {
                int idx = pool.objectStart + s;
                if (states[idx] != 0) continue;
                // The shift by 16 drops the fraction bits of the car values; the x reach is half
                // the type's height plus car.resultX, and the y reach is car.resultY alone.
                if (Math.abs((car.originX >> 16) - xPositions[idx])
                        <= heights[types[idx]] / 2 + (car.resultX >> 16)
                        && Math.abs((car.originY >> 16) - yPositions[idx])
                        <= car.resultY >> 16) {
                    states[idx]++;
                    // With dirX 1000, the sprite gets 500 and the car keeps 900; each further
                    // sprite struck in the same call slows the car again.
                    xSpeeds[idx] = car.dirX >> 1;
                    ySpeeds[idx] = car.dirY >> 1;
                    car.dirX = car.dirX * 9 / 10;
                    car.dirY = car.dirY * 9 / 10;
                    hitFlag = true;
                }
            }
        }
    }

    /**
     * Updates hit sprites.  While the state counter lies between minFrame and
     * maxFrame only the counter advances; otherwise a hit sprite moves by its
     * velocity and the counter advances as well.
     */
    public static void updateSprites(int deltaTime, TileMap map) {
        GridCell cell = map.cells[GameState.playerCellY * GameState.gridSize
                                  + GameState.playerCellX];
        for (int poolIdx = 0; poolIdx < 4; poolIdx++) {
            GridCell pool = GameState.blockCells[poolIdx];
            for (int s = 0; s < pool.objectCount; s++) {
                int idx = pool.objectStart + s;
                // Sprites with state 0 match neither branch and stay where they are.
                if (states[idx] < maxFrame[types[idx]]
                        && states[idx] > minFrame[types[idx]]) {
                    states[idx]++;
                } else if (states[idx] > 0) {
                    // Speed times deltaTime is shifted down 26 bits, so a speed of 1<<20 over
                    // deltaTime 64 moves 1 pixel.
                    xPositions[idx] += deltaTime * xSpeeds[idx] >> 26;
                    yPositions[idx] += deltaTime * ySpeeds[idx] >> 26;
                    states[idx]++;
                }
            }
        }
    }
}
