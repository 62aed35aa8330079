public class BotManager {
    /**
     * Base car types handed out in turn; entries equal to the excluded type are skipped.
     */
    public static final int[] baseTypes = {4, 4, 4, 5, 6, 6, 7, 7};
    public static int count;
    public static Tower[] lanes = new Tower[21];
    public static TargetTracker[] junctions = new TargetTracker[21];
    public static Vehicle[] bots = new Vehicle[20];
    public static Vehicle[] activeBots = new Vehicle[20];
    public static int activeCount;

    static {
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = new Tower();
            junctions[i] = new TargetTracker();
        }

        for (int j = 0; j < bots.length; j++) {
            bots[j] = new Vehicle();
            bots[j].imageSlot = j % 3;
        }

    }

    public static void setCount(int i) {
        count = i;
    }

    public static void updateBots(int playerX, int playerY, int playerAngle, int viewWidth, int viewHeight,
                                  boolean preferPoolB) {
        for (int bot = 0; bot < count; bot++) {
            // Bots with progress -1 are idle and ask for a new junction. Bots in laneState 3 are
            // active and are not moved here.
            if (bots[bot].progress != -1 && bots[bot].laneState != 3) {
                bots[bot].update(playerX, playerY, playerAngle, viewWidth, viewHeight);
                continue;
            }
            if (bots[bot].progress == -1) {
                GridCell cell;
                // Pool B is picked with probability 3/4 when preferPoolB is set, otherwise 1/2.
                if ((GameState.nextNoise() & (preferPoolB ? 3 : 1)) != 0) {
                    int pick = GameState.nextNoise() % 3;
                    cell = GameState.spawnPoolB[pick];
                } else {
                    int pick = GameState.nextNoise() % GameState.spawnCount;
                    cell = GameState.spawnPoolC[pick];
                }
                // junctionCount is the count of junctions and junctionStart the first one; a count
                // of 0 assigns nothing.
                if (cell.junctionCount != 0) {
                    int target = GameState.nextNoise() % cell.junctionCount + cell.junctionStart;
                    // Only targets off screen are handed out, so bots never appear in view.
                    if (!SpriteTable.isOnScreen(target)) {
                        TargetTracker junction = findJunction(target);
                        junction.acquire(target, bots[bot]);
                    }
                }
            }
        }

        // Drop at most one active bot per call once it leaves the area around the current tile
        for (int active = 0; active < activeCount; active++) {
            // The area kept is the 2×2 block of tiles starting at blockX and blockY.
            int tileX = (activeBots[active].fineX >> 8) / GameState.cellSize;
            int tileY = (activeBots[active].fineY >> 8) / GameState.cellSize;
            if (tileX < GameState.blockX || tileX > GameState.blockX + 1 || tileY < GameState.blockY || tileY > GameState.blockY + 1) {
                // The method returns right after removing one bot, because the removal shifts the
                // array under the loop.
                removeActive(activeBots[active]);
                return;
            }
        }

    }

    /**
     * Returns the lane already holding this lane index, or else the first free one. It is null when
     * none is free.
     */
    public static Tower findLane(int laneIndex) {
        Tower free = null;
        for (int j = 0; j < lanes.length; j++) {
            if (lanes[j].laneIndex == laneIndex) {
                return lanes[j];
            }
            if (lanes[j].laneIndex == -1 && free == null) {
                free = lanes[j];
            }
        }

        return free;
    }

    public static TargetTracker findJunction(int junctionIndex) {
        TargetTracker free = null;
        for (int j = 0; j < junctions.length; j++) {
            if (junctions[j].junction == junctionIndex) {
                return junctions[j];
            }
            if (junctions[j].junction == -1 && free == null) {
                free = junctions[j];
            }
        }

        return free;
    }

    public static void addActive(Vehicle vehicle) {
        // Adding is ignored when the vehicle is already active or all 20 places are full.
        if (vehicle.laneState == 3) {
            return;
        }
        if (activeCount < activeBots.length) {
            for (int i = 0; i < activeBots.length; i++) {
                if (activeBots[i] == null) {
                    activeBots[i] = vehicle;
                    activeCount++;
                    vehicle.laneState = 3;
                    // An active bot leaves its lane, and lane becomes null.
                    vehicle.lane.release(vehicle);
                    vehicle.lane = null;
                    return;
                }
            }

        }
    }

    public static void removeActive(Vehicle vehicle) {
        for (int i = 0; i < activeCount; i++) {
            if (activeBots[i] == vehicle) {
                // The array is shifted left to keep active bots packed at the front.
                for (int j = i; j < activeCount - 1; j++) {
                    activeBots[j] = activeBots[j + 1];
                }

                activeBots[activeCount - 1] = null;
                activeCount--;
                // Removal puts the bot back to idle: progress -1 requests a new junction.
                vehicle.laneState = 0;
                vehicle.progress = -1;
                return;
            }
        }

    }

    public static void reset(int excludedType) {
        for (int j = 0; j < lanes.length; j++) {
            lanes[j].laneIndex = -1;
            lanes[j].count = 0;
            for (int t = 0; t < 3; t++) {
                lanes[j].cars[t] = null;
            }

            junctions[j].junction = -1;
            junctions[j].car = null;
        }

        int k = 0;
        for (int l = 0; l < bots.length; l++) {
            bots[l].progress = -1;
            int baseType;
            // Needs baseTypes to contain at least one type other than excludedType, or this loop
            // never ends.
            do {
                baseType = baseTypes[k];
                k = k + 1;
                if (k >= baseTypes.length) {
                    k = 0;
                }
            } while (baseType == excludedType);
            // The final type adds one of three variants, each four apart, to the base type.
            bots[l].imageSlot = baseType + 4 * (GameState.nextNoise() % 3);
        }

        for (int a = 0; a < activeBots.length; a++) {
            activeBots[a] = null;
        }

        activeCount = 0;
    }
}
