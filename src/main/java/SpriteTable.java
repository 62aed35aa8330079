import java.io.DataInputStream;

public class SpriteTable {
    public static int spriteCount;
    public static int[] frameStart;
    public static int[] frameCount;
    public static int[] posX;
    public static int[] posY;
    public static int[] radiusX;
    public static int[] radiusY;
    public static byte[] animFrame;
    public static long[] lastUpdate;
    public static int[] groupIndex;
    public static int[] partIndex;
    public static int[] partRef;

    /**
     * Parts use stored indices minus one, so a stored 0 becomes -1 and means no tile or reference.
     */
    public static void loadSprites(DataInputStream src, GridCell[] grid, int gridSize, int cellSize) throws Exception {
        spriteCount = src.readShort();
        short partTotal = src.readShort();
        partIndex = new int[partTotal];
        partRef = new int[partTotal];
        int[] partStart = new int[spriteCount];
        int[] partCount = new int[spriteCount];
        int[] centerX = new int[spriteCount];
        int[] centerY = new int[spriteCount];
        int[] extentX = new int[spriteCount];
        int[] extentY = new int[spriteCount];
        int offset = 0;

        int sprite;
        int part;
        for (sprite = 0; sprite < spriteCount; ++sprite) {
            byte count = src.readByte();
            partStart[sprite] = offset;
            partCount[sprite] = count;

            for (part = 0; part < count; ++part) {
                // All tile indices of a sprite come before all its references in the stream.
                partIndex[offset + part] = src.readShort() - 1;
            }

            for (part = 0; part < count; ++part) {
                partRef[offset + part] = src.readShort() - 1;
            }

            offset += count;
        }

        // Centre and half-extent of each sprite from the positions of its parts.
        for (sprite = 0; sprite < spriteCount; ++sprite) {
            centerX[sprite] = 0;
            centerY[sprite] = 0;
            extentX[sprite] = 0;
            extentY[sprite] = 0;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            // Maxima start at 0, so the extents assume coordinates are never negative.
            int maxX = 0;
            int maxY = 0;
            int points = 0;

            for (part = 0; part < partCount[sprite]; ++part) {
                int tile = partIndex[partStart[sprite] + part];
                int ref;
                if (tile != -1) {
                    centerX[sprite] += TileLoader.ox[tile];
                    centerY[sprite] += TileLoader.oy[tile];
                    ++points;
                    if (TileLoader.ox[tile] > maxX) {
                        maxX = TileLoader.ox[tile];
                    }

                    if (TileLoader.ox[tile] < minX) {
                        minX = TileLoader.ox[tile];
                    }

                    if (TileLoader.oy[tile] > maxY) {
                        maxY = TileLoader.oy[tile];
                    }

                    if (TileLoader.oy[tile] < minY) {
                        minY = TileLoader.oy[tile];
                    }
                }

                ref = partRef[partStart[sprite] + part];
                if (ref != -1) {
                    centerX[sprite] += TileLoader.xs[ref];
                    centerY[sprite] += TileLoader.ys[ref];
                    ++points;
                    if (TileLoader.xs[ref] > maxX) {
                        maxX = TileLoader.xs[ref];
                    }

                    if (TileLoader.xs[ref] < minX) {
                        minX = TileLoader.xs[ref];
                    }

                    if (TileLoader.ys[ref] > maxY) {
                        maxY = TileLoader.ys[ref];
                    }

                    if (TileLoader.ys[ref] < minY) {
                        minY = TileLoader.ys[ref];
                    }
                }
            }

            // A sprite whose parts are all -1 has zero points and throws on this division.
            centerX[sprite] /= points;
            centerY[sprite] /= points;
            extentX[sprite] = Math.max(maxX - centerX[sprite], centerX[sprite] - minX);
            extentY[sprite] = Math.max(maxY - centerY[sprite], centerY[sprite] - minY);
        }

        frameStart = new int[spriteCount];
        frameCount = new int[spriteCount];
        posX = new int[spriteCount];
        posY = new int[spriteCount];
        radiusX = new int[spriteCount];
        radiusY = new int[spriteCount];
        animFrame = new byte[spriteCount];
        lastUpdate = new long[spriteCount];
        groupIndex = new int[spriteCount];
        int slot = 0;

        // Sort sprites into grid cells so each cell covers a contiguous slot range.
        for (int row = 0; row < gridSize; ++row) {
            for (int col = 0; col < gridSize; ++col) {
                // gridX and gridY are reused here as the first slot and slot count of a cell.
                grid[row * gridSize + col].gridX = slot;

                for (int source = 0; source < spriteCount; ++source) {
                    // A sprite goes into the one cell holding its centre; one outside every cell
                    // gets no slot and leaves stale data.
                    if (centerX[source] >= col * cellSize && centerX[source] < (col + 1) * cellSize && centerY[source] >= row * cellSize && centerY[source] < (row + 1) * cellSize) {
                        posX[slot] = centerX[source];
                        posY[slot] = centerY[source];
                        radiusX[slot] = extentX[source];
                        radiusY[slot] = extentY[source];
                        // groupIndex is indexed by source sprite and gives its new slot; tiles
                        // point to the slot through extra.
                        groupIndex[source] = slot;

                        for (int sourcePart = 0; sourcePart < partCount[source]; ++sourcePart) {
                            int tile = partIndex[partStart[source] + sourcePart];
                            if (tile != -1) {
                                TileLoader.extra[tile] = slot;
                            }
                        }

                        frameStart[slot] = partStart[source];
                        frameCount[slot] = partCount[source];
                        ++slot;
                    }
                }

                grid[row * gridSize + col].gridY = slot - grid[row * gridSize + col].gridX;
            }
        }

        // Nulling the temporaries lets the collector reclaim them before loading goes on.
        partStart = null;
        partCount = null;
        centerX = null;
        centerY = null;
        extentX = null;
        extentY = null;
    }

    public static void updateAnimations() {
        long now = System.currentTimeMillis();

        for (int pool = 0; pool < 4; ++pool) {
            int first = GameState.spawnPoolA[pool].gridX;
            int count = GameState.spawnPoolA[pool].gridY;

            for (int id = first; id < first + count; ++id) {
                // Each pool's range is advanced at most every 4 seconds, and only while its item
                // has posY -1.
                if (now - lastUpdate[id] >= 4000L && BotManager.findItem(id).currentTarget == -1) {
                    advanceFrame(id);
                    lastUpdate[id] = now;
                }
            }
        }

    }

    public static void advanceFrame(int id) {
        int start = frameStart[id];
        int count = frameCount[id];
        int found = 0;

        // Step to the next frame that has at least one part, trying at most 8 frames.
        for (int tries = 0; found == 0 && tries < 8; tries++) {
            // Frames cycle 0..7; eight tries visit each once, so an empty sprite returns to where
            // it started.
            animFrame[id] = (byte) (animFrame[id] + 1 & 7);

            for (int part = start; part < start + count; ++part) {
                int tile = partIndex[part];
                if (tile != -1 && TileLoader.kinds[tile] == animFrame[id]) {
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
            // A 9-unit margin plus the radius keeps sprites drawn while partly at the edge.
            return posX[id] >= MapRenderer.cameraX - radiusX[id] - 9 && posX[id] < MapRenderer.cameraX + MapRenderer.viewWidth + radiusX[id] + 9 && posY[id] >= MapRenderer.cameraY - radiusY[id] - 9 && posY[id] < MapRenderer.cameraY + MapRenderer.viewHeight + radiusY[id] + 9;
        }
    }

    public static boolean isOutsideGrid(int id) {
        if (id == -1) {
            return false;
        } else {
            int cellX = posX[id] / GameState.tileSize;
            int cellY = posY[id] / GameState.tileSize;
            // Only a 2 by 2 block of cells from phase and timer counts as inside.
            return cellX < GameState.phase || cellX > GameState.phase + 1 || cellY < GameState.timer || cellY > GameState.timer + 1;
        }
    }
}
