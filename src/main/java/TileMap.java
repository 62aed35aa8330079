/*
 * Holds one tile map and its waypoint graph. load reads the tile ids and per-tile flags and sizes
 * the shared cell grid, loadNodes then reads waypoint positions and two-way weighted links, and
 * findPath runs A* over that graph. getTileDirection turns a fixed-point position into the
 * direction flag of its tile, nearestNode snaps a position to a waypoint, and renderImage draws an
 * overview with one pixel per tile. The open, closed, parent and cost arrays are static and shared
 * by every TileMap, so findPath locks on the class while it uses them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    public static int[][] shadowBounds, pavementOffsets;
    public static int[] firstWalkable, lastWalkable;

    public static int[][] layerOffsets0, layerOffsets1, layerOffsets2;
    public static int[][] layerOffsets;

    public static int walkableStart, walkableEnd;

    public int width, height;
    public byte[] tileFlags;
    public byte[] tileIds;

    public GridCell[] cells;
    public short[] nodeX, nodeY;
    public short[][][] links;

    public byte layer;

    static boolean renderFailed;

    /**
     * A capacity of 300 bounds the open list, the closed list and the path length, while node
     * indices stay below 130.
     */
    private static short[] openList = new short[300],
                           closedList = new short[300],
                           parents = new short[300],
                           costs = new short[300],
                           heuristics = new short[300],
                           pathBuffer = new short[300];
    private static short openCount, closedCount;

    public static int[] roadTileCounts;

    /**
     * The tile arrays hold 10000 entries, so width times height must not exceed that.
     */
    public TileMap() {
        tileFlags = new byte[10000];
        tileIds = new byte[10000];
        nodeX = new short[130];
        nodeY = new short[130];
        width = 0;
        height = 0;
    }

    public void load(DataInputStream stream, byte layerIndex) throws Exception {
        // The file begins with a magic short and a version short, and both are checked before
        // anything else is read.
        if (stream.readShort() != 19789)
            throw new Exception("Invalid map file");
        if (stream.readShort() != 3)
            throw new Exception("Invalid map file version");
        short mapW = stream.readShort();
        short mapH = stream.readShort();
        // gridSize is the map width in pixels (16 per tile) divided by cellSize, plus one; with 64
        // tiles and a cellSize of 256 this gives 1024/256 + 1 = 5, so 25 cells. The grid is square
        // and sized from the width only.
        GameState.gridSize = (mapW << 4) / GameState.cellSize + 1;
        cells = new GridCell[GameState.gridSize * GameState.gridSize];
        for (int n = 0; n < cells.length; n++)
            cells[n] = new GridCell();
        int area = mapW * mapH;
        for (int row = 0; row < mapH; row++)
            for (int col = 0; col < mapW; col++)
                tileIds[row * mapW + col] =
                    (byte) (255 - (stream.readByte() & 255));
        for (int row = 0; row < mapH; row++)
            for (int col = 0; col < mapW; col++)
                tileFlags[row * mapW + col] =
                    (byte) ((stream.readByte() & 255) - 48);
        width = mapW;
        height = mapH;
        layer = layerIndex;
        // A layer outside 0..2 keeps the previous offset table, but indexing the offsets with it
        // may still throw.
        switch (layer) {
            case 0: layerOffsets = layerOffsets0; break;
            case 1: layerOffsets = layerOffsets1; break;
            case 2: layerOffsets = layerOffsets2; break;
        }
        // firstWalkable and lastWalkable must already be filled, and layer must index into them.
        walkableStart = firstWalkable[layer];
        walkableEnd   = lastWalkable[layer];
    }

    public void loadNodes(DataInputStream stream) throws Exception {
        stream.readShort();
        for (int n = 0; n < 130; n++) {
            nodeX[n] = -1;
            nodeY[n] = -1;
        }
        // Nodes are grouped by 256-pixel block, each block holding a count byte and then unsigned
        // x and y offsets; slots past the last node keep -1.
        int blocksX = width * 16 / 256 + 1;
        int blocksY = height * 16 / 256 + 1;
        int count = 0;
        for (int by = 0; by < blocksY; by++) {
            for (int bx = 0; bx < blocksX; bx++) {
                byte inBlock = stream.readByte();
                for (int k = 0; k < inBlock; k++) {
                    nodeX[count] =
                        (short) ((stream.readByte() & 255) + bx * 256);
                    nodeY[count] =
                        (short) ((stream.readByte() & 255) + by * 256);
                    count++;
                }
            }
        }
        short linkCount = stream.readShort();
        links = new short[130][][];
        for (int l = 0; l < linkCount; l++) {
            // Node indices are read as unsigned bytes.
            int from = stream.readByte();
            if (from < 0) from += 256;
            int to = stream.readByte();
            if (to < 0) to += 256;
            // each link is stored in both directions
            for (int side = 0; side < 2; side++) {
                short[][] linkArr;
                // Each new link grows the node's entry array by one slot and copies the old
                // entries across.
                if (links[from] == null) {
                    linkArr = new short[1][2];
                } else {
                    short[][] tmp = new short[links[from].length + 1][2];
                    System.arraycopy(links[from], 0, tmp, 0,
                                     links[from].length);
                    linkArr = tmp;
                }
                linkArr[linkArr.length - 1][0] = (short) to;
                linkArr[linkArr.length - 1][1] = distance(from, to);
                links[from] = linkArr;
                // Swapping the ends makes the second pass store the reverse entry with the same
                // distance.
                int swap = from;
                from = to;
                to = swap;
            }
        }
    }

    /**
     * Scans the from node's entries in order and returns the stored distance of the first match;
     * findPath calls this for every candidate node.
     */
    public final short findLink(short from, short to) {
        short[][] entries = links[from];
        if (entries == null) return -1;
        for (short k = 0; k < entries.length; k++)
            if (entries[k][0] == to) return entries[k][1];
        return -1;
    }

    /**
     * x and y carry 16 fraction bits and tiles are 16 pixels, so shifting by 20 gives the tile and
     * shifting by 16 gives the pixel. A high-nibble flag applies only inside one triangle of the
     * tile, where it is returned, and gives 0 elsewhere; a tile without a high nibble returns its
     * low nibble.
     */
    public final int getTileDirection(int x, int y) {
        int tileX = x >> 20;
        int tileY = y >> 20;
        byte flags = tileFlags[tileX + tileY * width];
        if (flags == 0) return 0;
        if ((flags & 240) != 0) {
            boolean inside;
            switch (flags & 240) {
                // With lx and ly as the pixel offsets inside the tile: 16 holds where lx + ly <
                // 16, 32 where lx > ly, 64 where lx + ly > 16, and 128 where lx < ly. For lx 3 and
                // ly 5 under flag 16, 3 < 11, so 16 is returned.
                case 16:  inside = (x >> 16) - tileX * 16 < (tileY + 1) * 16 - (y >> 16); break;
                case 32:  inside = (x >> 16) - tileX * 16 > (y >> 16) - tileY * 16; break;
                case 64:  inside = (x >> 16) - tileX * 16 > (tileY + 1) * 16 - (y >> 16); break;
                case 128: inside = (x >> 16) - tileX * 16 < (y >> 16) - tileY * 16; break;
                // Two or more high bits set together match no case and give 0.
                default:  inside = false;
            }
            if (inside) return flags & 240;
            return 0;
        }
        return flags & 15;
    }

    /**
     * Uses the larger of the x gap and the y gap as the distance; on a tie the lower index wins,
     * and all 130 slots are scanned.
     */
    public int nearestNode(short x, short y) {
        int best = 0;
        short bestX = nodeX[0];
        short bestY = nodeY[0];
        int bestDist = Math.max(Math.abs(x - bestX), Math.abs(y - bestY));
        for (int n = 1; n < nodeX.length; n++) {
            short nx = nodeX[n];
            short ny = nodeY[n];
            int dist = Math.max(Math.abs(x - nx), Math.abs(y - ny));
            if (dist < bestDist) {
                best = n;
                bestX = nx;
                bestY = ny;
                bestDist = dist;
            }
        }
        return best;
    }

    /** A* pathfinding from start to goal node. Writes path into result array. */
    public int findPath(short[] result, short start, short goal) {
        synchronized (getClass()) {
            parents[start] = -1;
            costs[start] = 0;
            heuristics[start] = distance(start, goal);
            openList[0] = start;
            openCount = 1;
            closedCount = 0;
            // Returns the number of nodes written to result, from start to goal, or 0 when the
            // open list empties without reaching the goal.
            while (openCount > 0) {
                // The open list keeps the highest cost-plus-heuristic first, so taking the last
                // entry takes the cheapest one.
                short current = openList[openCount - 1];
                openCount--;
                short parent = parents[current];
                short cost = costs[current];
                short heuristic = heuristics[current];
                if (current == goal)
                    return buildPath(result, current);
                // Neighbours are found by testing every node index for a link, so each expansion
                // costs 130 findLink scans.
                for (short next = 0; next < nodeX.length; next++) {
                    if (findLink(current, next) != -1) {
                        boolean inOpen = indexOf(openList, openCount, next) != -1;
                        boolean inClosed = indexOf(closedList, closedCount, next) != -1;
                        short newCost = (short)(cost + distance(current, next));
                        // A node is queued when it is new or reached more cheaply, and a cheaper
                        // closed node is reopened; a node already open keeps its place in the list
                        // even when its cost drops.
                        if ((!inOpen && !inClosed) || newCost < costs[next]) {
                            parents[next] = current;
                            costs[next] = newCost;
                            heuristics[next] = distance(next, goal);
                            if (inClosed) removeFromClosed(next);
                            if (!inOpen) addToOpen(next);
                        }
                    }
                }
                addToClosed(current);
            }
            return 0;
        }
    }

    private void removeFromClosed(short node) {
        short pos = indexOf(closedList, closedCount, node);
        if (pos == -1) return;
        for (int k = pos; k < closedCount - 1; k++)
            closedList[k] = closedList[k + 1];
        closedCount--;
    }

    private void addToClosed(short node) {
        closedList[closedCount] = node;
        closedCount++;
    }

    private void addToOpen(short node) {
        short score = (short)(costs[node] + heuristics[node]);
        int insertAt = 0;
        // Scanning from the cheap end, the node goes just after the last entry with a higher score
        // and ahead of equal scores; if no entry scores higher, it goes to the front.
        for (int k = openCount - 1; k >= 0; k--) {
            short other = openList[k];
            if ((short)(costs[other] + heuristics[other]) > score) { insertAt = k + 1; break; }
        }
        for (int k = openCount; k > insertAt; k--)
            openList[k] = openList[k - 1];
        openCount++;
        openList[insertAt] = node;
    }

    /**
     * Follows parents from the goal back to the start, whose parent is -1, then writes the chain
     * reversed so that result runs from start to goal.
     */
    private int buildPath(short[] result, short end) {
        int length = 0;
        short node = end;
        for (; node != -1; node = parents[node]) {
            pathBuffer[length] = node;
            length++;
        }
        for (int k = 0; k < length; k++)
            result[k] = pathBuffer[length - k - 1];
        return length;
    }

    private short indexOf(short[] list, int count, short value) {
        for (short k = 0; k < count; k++)
            if (list[k] == value) return k;
        return -1;
    }

    /**
     * Straight-line distance between two nodes, computed with GameState.isqrt and kept as a short.
     */
    private short distance(int from, int to) {
        int dx = nodeX[to] - nodeX[from];
        int dy = nodeY[to] - nodeY[from];
        return (short) GameState.isqrt(dx * dx + dy * dy);
    }

    /**
     * Each tile becomes one pixel of a width-by-height image; after the background fill, tiles
     * with ids up to 16, or from 160 to 160 plus roadTileCounts[layer], are painted in the second
     * colour.
     */
    public Image renderImage() {
        renderFailed = false;
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(16743961);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16711679);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int value = tileIds[row * width + col];
                // Ids are signed bytes, so adding 256 turns negative values into 128 to 255.
                if (value < 0) value += 256;
                if ((value < 160 && value <= 16)
                    || (value >= 160 && value - 160 <= roadTileCounts[layer]))
                    graphics.fillRect(col, row, 1, 1);
            }
        }
        if (renderFailed)
            throw new RuntimeException();
        else
            return image;
    }
}
