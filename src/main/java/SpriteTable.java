/*
 * Loads the road junctions of a map and runs their traffic lights. loadJunctions reads each
 * junction's incoming and outgoing lane tiles, derives a centre and half-extent from the endpoints
 * in TileLoader (which must already be loaded), then stores the junctions grid cell by grid cell
 * so each cell owns a contiguous range of slots. It records that range in the cell, and the slot
 * in each incoming tile's endJunction. From then on every array here is indexed by slot.
 * updateLights advances the phases of the junctions in GameState.blockCells, while isOnScreen and
 * isOutsideGrid test a slot's position against the view and against the active 2 by 2 block.
 */
import java.io.DataInputStream;

public class SpriteTable {
    public static int junctionCount;
    public static int[] laneStart;
    public static int[] laneCount;
    public static int[] posX;
    public static int[] posY;
    public static int[] radiusX;
    public static int[] radiusY;
    public static byte[] lightPhase;
    /**
     * Time of each slot's last light change. It starts at 0, so the first updateLights call
     * advances every free junction at once.
     */
    public static long[] lastUpdate;
    public static int[] groupIndex;
    public static int[] inLanes;
    public static int[] outLanes;

    public static void loadJunctions(DataInputStream src, GridCell[] grid, int gridSize, int cellSize) throws Exception {
        junctionCount = src.readShort();
        // Total parts over all junctions. inLanes and outLanes hold them back to back, so the
        // counts read below must add up to at most this.
        short partTotal = src.readShort();
        inLanes = new int[partTotal];
        outLanes = new int[partTotal];
        int[] partStart = new int[junctionCount];
        int[] partCount = new int[junctionCount];
        int[] centerX = new int[junctionCount];
        int[] centerY = new int[junctionCount];
        int[] extentX = new int[junctionCount];
        int[] extentY = new int[junctionCount];
        int offset = 0;

        int sprite;
        int part;
        for (sprite = 0; sprite < junctionCount; ++sprite) {
            // The count is a signed byte. Per junction, all incoming lanes are read before all
            // outgoing ones.
            byte count = src.readByte();
            partStart[sprite] = offset;
            partCount[sprite] = count;

            for (part = 0; part < count; ++part) {
                // Stored indices are 1-based; subtracting 1 turns a stored 0 into -1, meaning no
                // lane.
                inLanes[offset + part] = src.readShort() - 1;
            }

            for (part = 0; part < count; ++part) {
                outLanes[offset + part] = src.readShort() - 1;
            }

            offset += count;
        }

        // Centre and half-extent of each sprite from the positions of its parts.
        for (sprite = 0; sprite < junctionCount; ++sprite) {
            centerX[sprite] = 0;
            centerY[sprite] = 0;
            extentX[sprite] = 0;
            extentY[sprite] = 0;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = 0;
            int maxY = 0;
            int points = 0;

            for (part = 0; part < partCount[sprite]; ++part) {
                int tile = inLanes[partStart[sprite] + part];
                int ref;
                if (tile != -1) {
                    centerX[sprite] += TileLoader.endX[tile];
                    centerY[sprite] += TileLoader.endY[tile];
                    ++points;
                    if (TileLoader.endX[tile] > maxX) {
                        maxX = TileLoader.endX[tile];
                    }

                    if (TileLoader.endX[tile] < minX) {
                        minX = TileLoader.endX[tile];
                    }

                    if (TileLoader.endY[tile] > maxY) {
                        maxY = TileLoader.endY[tile];
                    }

                    if (TileLoader.endY[tile] < minY) {
                        minY = TileLoader.endY[tile];
                    }
                }

                ref = outLanes[partStart[sprite] + part];
                if (ref != -1) {
                    centerX[sprite] += TileLoader.startX[ref];
                    centerY[sprite] += TileLoader.startY[ref];
                    ++points;
                    if (TileLoader.startX[ref] > maxX) {
                        maxX = TileLoader.startX[ref];
                    }

                    if (TileLoader.startX[ref] < minX) {
                        minX = TileLoader.startX[ref];
                    }

                    if (TileLoader.startY[ref] > maxY) {
                        maxY = TileLoader.startY[ref];
                    }

                    if (TileLoader.startY[ref] < minY) {
                        minY = TileLoader.startY[ref];
                    }
                }
            }

            // The centre is the integer mean of the points found, so each junction needs at least
            // one lane that is not -1, or this divides by zero. Example: x values 10, 20 and 60
            // give a centre of 30 and an extent of max(60 - 30, 30 - 10) = 30.
            centerX[sprite] /= points;
            centerY[sprite] /= points;
            extentX[sprite] = Math.max(maxX - centerX[sprite], centerX[sprite] - minX);
            extentY[sprite] = Math.max(maxY - centerY[sprite], centerY[sprite] - minY);
        }

        laneStart = new int[junctionCount];
        laneCount = new int[junctionCount];
        posX = new int[junctionCount];
        posY = new int[junctionCount];
        radiusX = new int[junctionCount];
        radiusY = new int[junctionCount];
        lightPhase = new byte[junctionCount];
        lastUpdate = new long[junctionCount];
        groupIndex = new int[junctionCount];
        int slot = 0;

        // Sort sprites into grid cells so each cell covers a contiguous slot range.
        for (int row = 0; row < gridSize; ++row) {
            for (int col = 0; col < gridSize; ++col) {
                // junctionStart and junctionCount are the first slot and slot count of a cell.
                grid[row * gridSize + col].junctionStart = slot;

                for (int source = 0; source < junctionCount; ++source) {
                    // The ranges are half-open, so a centre on a boundary goes to one cell only:
                    // with a cellSize of 100, an x of 100 falls in column 1.
                    if (centerX[source] >= col * cellSize && centerX[source] < (col + 1) * cellSize && centerY[source] >= row * cellSize && centerY[source] < (row + 1) * cellSize) {
                        posX[slot] = centerX[source];
                        posY[slot] = centerY[source];
                        radiusX[slot] = extentX[source];
                        radiusY[slot] = extentY[source];
                        // groupIndex is indexed by source sprite and gives its new slot; tiles
                        // point to the slot through endJunction.
                        groupIndex[source] = slot;

                        for (int sourcePart = 0; sourcePart < partCount[source]; ++sourcePart) {
                            int tile = inLanes[partStart[source] + sourcePart];
                            if (tile != -1) {
                                TileLoader.endJunction[tile] = slot;
                            }
                        }

                        // laneStart keeps the junction's original offset, because inLanes and
                        // outLanes are not reordered.
                        laneStart[slot] = partStart[source];
                        laneCount[slot] = partCount[source];
                        ++slot;
                    }
                }

                grid[row * gridSize + col].junctionCount = slot - grid[row * gridSize + col].junctionStart;
            }
        }

        partStart = null;
        partCount = null;
        centerX = null;
        centerY = null;
        extentX = null;
        extentY = null;
    }

    public static void updateLights() {
        long now = System.currentTimeMillis();

        // Only the junctions of the four cells in GameState.blockCells are advanced.
        for (int pool = 0; pool < 4; ++pool) {
            int first = GameState.blockCells[pool].junctionStart;
            int count = GameState.blockCells[pool].junctionCount;

            for (int id = first; id < first + count; ++id) {
                // Each junction's light is advanced at most every 4 seconds, and only while no car
                // holds the junction.
                if (now - lastUpdate[id] >= 4000L && BotManager.findJunction(id).junction == -1) {
                    advanceLight(id);
                    lastUpdate[id] = now;
                }
            }
        }

    }

    public static void advanceLight(int id) {
        int start = laneStart[id];
        int count = laneCount[id];
        int found = 0;

        // Step to the next frame that has at least one part, trying at most 8 frames.
        for (int tries = 0; found == 0 && tries < 8; tries++) {
            // The phase wraps through 0..7. If no incoming lane's direction matches any phase,
            // eight steps bring it back to its starting value.
            lightPhase[id] = (byte) (lightPhase[id] + 1 & 7);

            for (int part = start; part < start + count; ++part) {
                int lane = inLanes[part];
                if (lane != -1 && TileLoader.directions[lane] == lightPhase[id]) {
                    found = 1;
                    break;
                }
            }
        }

    }

    public static boolean isOnScreen(int id) {
        if (id == -1) {
            return false;
        } else {
            // A junction counts as visible when its centre is within its radius plus 9 of the view
            // rectangle on each side.
            return posX[id] >= MapRenderer.cameraX - radiusX[id] - 9 && posX[id] < MapRenderer.cameraX + MapRenderer.viewWidth + radiusX[id] + 9 && posY[id] >= MapRenderer.cameraY - radiusY[id] - 9 && posY[id] < MapRenderer.cameraY + MapRenderer.viewHeight + radiusY[id] + 9;
        }
    }

    public static boolean isOutsideGrid(int id) {
        if (id == -1) {
            return false;
        } else {
            int cellX = posX[id] / GameState.cellSize;
            int cellY = posY[id] / GameState.cellSize;
            // Only a 2 by 2 block of cells from blockX and blockY counts as inside.
            return cellX < GameState.blockX || cellX > GameState.blockX + 1 || cellY < GameState.blockY || cellY > GameState.blockY + 1;
        }
    }
}
