/*
 * Keeps checkpoint segments and the race path that orders them, and decides when a Missile racer
 * has crossed one. loadSegments groups the segments by the cell holding their midpoint, loadPath
 * reads path indices in file order, and prepare maps those indices to the grouped slots and sets
 * one flag bit per player on every path segment. advance and chooseNearest read mode to either
 * require the path in order or accept any flagged segment, and hitTest clears flag bits as
 * segments are crossed.
 */
import java.io.DataInputStream;

public class WallSegments {

    public static int tolerance, segmentCount;
    public static int[] x1, y1, x2, y2;
    /**
     * Bit n of flags[i] is set while racer n still has segment i to cross.
     */
    public static int[] flags;

    /**
     * Maps a segment's position in the file to its grouped slot.
     */
    private static int[] sourceIndex;

    public static int pathLength = 0;
    public static int[] path;

    public static int targetSegment, bestDistance;

    public static byte mode, consumeMode, pointMode;

    /**
     * Zeroes every flag, so neither mode 0 nor chooseNearest finds a live segment until prepare
     * sets the flags again.
     */
    public static void clearFlags() {
        for (int i = 0; i < flags.length; i++)
            flags[i] = 0;
    }

    /**
     * In mode 1 the racer must cross the path's segments in order, and pathStep indexes the next
     * one. In mode 0 any flagged segment may be crossed.
     */
    public static boolean advance(Missile racer) {
        int index;
        // Once pathStep reaches pathLength, mode 1 reports no more crossings; only racer 0 moves
        // targetSegment along.
        if (mode == 1 && racer.pathStep < pathLength) {
            if (hitTest(racer, path[racer.pathStep], racer.racerIndex)) {
                racer.checkpointCount++;
                racer.pathStep++;
                if (racer.racerIndex == 0 && racer.pathStep < pathLength)
                    targetSegment = path[racer.pathStep];
                return true;
            }
        } else if (mode == 0) {
            // Racer 0 checks only flagged segments in the four cells of GameState.blockCells,
            // while other racers scan every segment for their own bit.
            if (racer.racerIndex == 0) {
                for (int poolIdx = 0; poolIdx < 4; poolIdx++) {
                    GridCell pool = GameState.blockCells[poolIdx];
                    for (int k = 0; k < pool.checkpointCount; k++)
                        if ((flags[index = pool.checkpointStart + k] & 1) != 0
                            && hitTest(racer, index, 0)) {
                            racer.checkpointCount++;
                            return true;
                        }
                }
            } else {
                for (index = 0; index < segmentCount; index++)
                    if ((flags[index] & 1 << racer.racerIndex) != 0
                        && hitTest(racer, index, racer.racerIndex)) {
                        racer.checkpointCount++;
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Outside ordered mode, picks the path segment still flagged for racer 0 whose first endpoint
     * has the smallest x gap plus y gap; if none is flagged, targetSegment keeps its old value.
     */
    public static void chooseNearest(Missile racer) {
        int segment;
        if (mode == 1 && racer.pathStep < pathLength) {
            targetSegment = path[racer.pathStep];
        } else {
            int mx = racer.originX >> 16;
            int my = racer.originY >> 16;
            bestDistance = Integer.MAX_VALUE;
            for (int k = 0; k < pathLength; k++) {
                segment = path[k];
                if ((flags[segment] & 1) != 0) {
                    int dist =
                        Math.abs(mx - x1[segment]) + Math.abs(my - y1[segment]);
                    if (dist < bestDistance) {
                        targetSegment = segment;
                        bestDistance = dist;
                    }
                }
            }
        }
    }

    public static boolean hitTest(Missile racer, int segment, int bit) {
        int ax = x1[segment];
        int ay = y1[segment];
        int bx = x2[segment];
        int by = y2[segment];
        // In point mode the segment collapses to its midpoint and counts as crossed when the racer
        // lies strictly within tolerance of it on both axes; any pointMode other than 0 or 1 never
        // reports a crossing.
        if (pointMode == 1) {
            ax = (ax + bx) / 2;
            ay = (ay + by) / 2;
            bx = ax;
            by = ay;
        }
        boolean crossed = false;
        int mx = racer.originX >> 16;
        int my = racer.originY >> 16;
        boolean side;
        if (pointMode == 1) {
            crossed = mx > ax - tolerance
                   && mx < ax + tolerance && my > ay - tolerance
                   && my < ay + tolerance;
        } else if (pointMode == 0) {
            int minX = Math.min(ax, bx);
            int minY = Math.min(ay, by);
            int maxX = Math.max(ax, bx);
            int maxY = Math.max(ay, by);
            // Outside the bounding box widened by tolerance, the racer's remembered side is left
            // unchanged.
            if (mx < minX - tolerance || mx > maxX + tolerance
                || my < minY - tolerance || my > maxY + tolerance)
                return false;
            // the segment counts as crossed when the side changes between two checks
            side = (ay - by) * (mx - ax)
                    + (bx - ax) * (my - ay) >= 0;
            // Each racer remembers only one segment, so testing another segment whose box holds
            // the racer erases the earlier side, and a later flip across the first segment is not
            // counted.
            if (racer.lastSegment == segment && racer.lastSide != side) crossed = true;
            racer.lastSegment = segment;
            racer.lastSide = side;
        }
        // consumeMode 0 clears the segment for all racers; otherwise only the given bit is
        // subtracted, so flags of 7 with bit 1 become 5.
        if (crossed) {
            if (consumeMode == 0)
                flags[segment] = 0;
            else
                flags[segment] -= 1 << bit;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Groups segments by the cell holding their midpoint, in row-major cell order, and with
     * keepEnds false collapses each one to that midpoint. A segment whose midpoint lies in no cell
     * is dropped and its sourceIndex entry stays 0, and all flags start at 0 until prepare runs.
     */
    public static void loadSegments(DataInputStream stream, GridCell[] cells,
                                    int gridSize, int cellSize,
                                    boolean keepEnds) throws Exception {
        short count = stream.readShort();
        int[] sx1 = new int[count];
        int[] sy1 = new int[count];
        int[] sx2 = new int[count];
        int[] sy2 = new int[count];
        for (int k = 0; k < count; k++) {
            sx1[k] = stream.readShort();
            sy1[k] = stream.readShort();
            sx2[k] = stream.readShort();
            sy2[k] = stream.readShort();
        }
        x1 = new int[count];
        y1 = new int[count];
        x2 = new int[count];
        y2 = new int[count];
        flags = new int[count];
        sourceIndex = new int[count];
        int out = 0;
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                cells[row * gridSize + col].checkpointStart = out;
                for (int k = 0; k < count; k++) {
                    // A segment from (10,20) to (30,40) has its midpoint at (20,30).
                    int midX = (sx1[k] + sx2[k]) / 2;
                    int midY = (sy1[k] + sy2[k]) / 2;
                    if (midX >= col * cellSize && midX < (col + 1) * cellSize
                        && midY >= row * cellSize
                        && midY < (row + 1) * cellSize) {
                        if (keepEnds) {
                            x1[out] = sx1[k];
                            y1[out] = sy1[k];
                            x2[out] = sx2[k];
                            y2[out] = sy2[k];
                        } else {
                            x1[out] = midX;
                            y1[out] = midY;
                            x2[out] = midX;
                            y2[out] = midY;
                        }
                        flags[out] = 0;
                        sourceIndex[k] = out;
                        out++;
                    }
                }
                cells[row * gridSize + col].checkpointCount =
                    out - cells[row * gridSize + col].checkpointStart;
            }
        }
        segmentCount = out;
        targetSegment = 0;
    }

    /**
     * Reads a count and then that many indices as ASCII numbers through RaceGame.readAsciiInt; the
     * indices follow file order until prepare remaps them.
     */
    public static void loadPath(DataInputStream stream) throws Exception {
        int count = RaceGame.readAsciiInt(stream);
        path = new int[count];
        for (int k = 0; k < count; k++) {
            path[k] = RaceGame.readAsciiInt(stream);
        }
        pathLength = count;
    }

    /**
     * Must run after loadSegments and loadPath, and only once per loaded path, because it rewrites
     * path in place and a second call would remap indices that are already mapped.
     */
    public static void prepare(int players) {
        for (int k = 0; k < path.length; k++)
            path[k] = sourceIndex[path[k]];
        for (int k = 0; k < flags.length; k++)
            flags[k] = 0;
        // With 3 players the mask is 7, which sets bits 0 to 2 on every path segment; segments off
        // the path stay 0.
        int mask = (1 << players) - 1;
        for (int k = 0; k < pathLength; k++) {
            flags[path[k]] = mask;
        }
        if (mode == 1) targetSegment = path[0];
    }
}
