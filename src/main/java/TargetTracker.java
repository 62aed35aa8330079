/**
 * Manages one junction crossing for one vehicle at a time, with junction holding -1 while the
 * tracker is free. tryAssign and acquire claim the tracker by choosing an outgoing lane, setting
 * the vehicle's start and target points, and calling Vehicle.init with this tracker. handOver
 * later passes the vehicle to the Tower of the outgoing lane and frees the tracker if that Tower
 * accepts it, while release frees it without conditions.
 */
public class TargetTracker implements Shooter {

    public int junction, inLane, outLane;
    Vehicle car;

    /**
     * If the outgoing lane's Tower refuses the vehicle, the tracker keeps both the vehicle and its
     * junction.
     */
    public boolean handOver(Vehicle npc) {
        Tower outgoing = BotManager.findLane(outLane);
        if (!outgoing.acquire(outLane, npc))
            return false;
        else {
            junction = -1;
            car = null;
            return true;
        }
    }

    public int progressLimit(Vehicle npc) {
        return 256;
    }

    public void release(Vehicle npc) {
        junction = -1;
        car = null;
    }

    /**
     * Refuses when busy, or for an on-screen junction when the incoming lane's direction differs
     * from the junction's lightPhase. Off screen, a chosen lane whose end junction is not outside
     * the grid detaches the vehicle (progress -1, lane null) and reports success without holding
     * it. Any exception along the way is reported as false.
     */
    public boolean tryAssign(int junctionIndex, int laneIndex, Vehicle vehicle) {
        if (junction != -1) return false;
        try {
            if (SpriteTable.isOnScreen(junctionIndex)
                && TileLoader.directions[laneIndex] != SpriteTable.lightPhase[junctionIndex])
                return false;
            int outgoing;
            // A junction with a single lane skips the random pick and the opposite-direction
            // check.
            if (SpriteTable.laneCount[junctionIndex] == 1) {
                outgoing = SpriteTable.outLanes[SpriteTable.laneStart[junctionIndex]];
            } else {
                outgoing = pickOutLane(laneIndex, junctionIndex);
            }
            if (SpriteTable.isOnScreen(junctionIndex)) {
                if (outgoing == -1) {
                    junction = -1;
                    return false;
                }
            } else {
                int endJunction = -1;
                if (outgoing != -1) endJunction = TileLoader.endJunction[outgoing];
                if (!SpriteTable.isOutsideGrid(endJunction)) {
                    junction = -1;
                    vehicle.progress = -1;
                    vehicle.lane = null;
                    return true;
                }
            }
            // Even a valid lane is refused when its Tower has no room.
            if (!BotManager.findLane(outgoing).hasRoom()) {
                outLane = -1;
                junction = -1;
                return false;
            }
            outLane = outgoing;
            junction = junctionIndex;
            inLane = laneIndex;
            // The vehicle travels from the end of its incoming lane to the start of the outgoing
            // one.
            vehicle.startX = TileLoader.endX[inLane];
            vehicle.startY = TileLoader.endY[inLane];
            vehicle.targetX = TileLoader.startX[outLane];
            vehicle.targetY = TileLoader.startY[outLane];
            vehicle.init(this);
        } catch (Exception e) {
            return false;
        }
        car = vehicle;
        return true;
    }

    public boolean isInView() {
        return SpriteTable.isOnScreen(junction);
    }

    /**
     * Places a vehicle directly at the start of a randomly chosen outgoing lane, so its start and
     * target points coincide.
     */
    public boolean acquire(int junctionIndex, Vehicle npc) {
        if (junction != -1) return false;
        // nextNoise modulo laneCount selects one of the junction's lanes, counted from laneStart.
        int pick = GameState.nextNoise()
                   % SpriteTable.laneCount[junctionIndex];
        int outgoing = SpriteTable.outLanes[pick + SpriteTable.laneStart[junctionIndex]];
        if (outgoing == -1) return false;
        Tower lane = BotManager.findLane(outgoing);
        // A lane with no index is always accepted. Otherwise it is accepted when its count is not
        // 2 and it is empty or its last car's progress has reached its spacing.
        if (lane.laneIndex == -1)
            ;
        else if (lane.count != 2
                 && (lane.count <= 0
                     || lane.cars[lane.count - 1].progress >= lane.spacing))
            ;
        else
            return false;
        junction = junctionIndex;
        outLane = outgoing;
        car = npc;
        car.startX = TileLoader.startX[outgoing];
        car.startY = TileLoader.startY[outgoing];
        car.targetX = car.startX;
        car.targetY = car.startY;
        npc.init(this);
        return true;
    }

    private int pickOutLane(int laneIndex, int junctionIndex) {
        int direction = TileLoader.directions[laneIndex];
        int pick = GameState.nextNoise()
                   % SpriteTable.laneCount[junctionIndex];
        int outgoing = SpriteTable.outLanes[pick + SpriteTable.laneStart[junctionIndex]];
        // a lane facing the opposite direction is rejected
        if (outgoing == -1 || (TileLoader.directions[outgoing] + 4) % 8 == direction)
            return -1;
        else
            return outgoing;
    }
}
