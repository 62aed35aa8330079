public class TargetTracker implements Shooter {

    public int currentTarget, lane, slotIndex;
    Vehicle owner;

    public boolean fire(Vehicle npc) {
        Tower eventQueue = BotManager.findSlot(slotIndex);
        if (!eventQueue.acquire(slotIndex, npc))
            return false;
        else {
            currentTarget = -1;
            owner = null;
            return true;
        }
    }

    public int distanceTo(Vehicle npc) {
        // The distance is fixed and does not depend on the vehicle.
        return 256;
    }

    public void release(Vehicle npc) {
        currentTarget = -1;
        owner = null;
    }

    public boolean tryAssign(int target, int laneIndex, Vehicle eventQueue) {
        // Only one target can be held at a time; a held target must be released first.
        if (currentTarget != -1) return false;
        try {
            // An on-screen target is accepted only when its kind matches the lane's kind.
            if (SpriteTable.isOnScreen(target)
                && TileLoader.kinds[laneIndex] != SpriteTable.animFrame[target])
                return false;
            int slot;
            if (SpriteTable.frameCount[target] == 1) {
                slot = SpriteTable.partRef[SpriteTable.frameStart[target]];
            } else {
                slot = findTarget(laneIndex, target);
            }
            if (SpriteTable.isOnScreen(target)) {
                if (slot == -1) {
                    currentTarget = -1;
                    return false;
                }
            } else {
                int extraValue = -1;
                if (slot != -1) extraValue = TileLoader.extra[slot];
                // For an off-screen target whose slot lies inside the grid, the vehicle is cleared
                // and the call still reports success.
                if (!SpriteTable.isOutsideGrid(extraValue)) {
                    currentTarget = -1;
                    eventQueue.speed = -1;
                    eventQueue.level = null;
                    return true;
                }
            }
            if (!BotManager.findSlot(slot).hasRoom()) {
                slotIndex = -1;
                currentTarget = -1;
                return false;
            }
            slotIndex = slot;
            currentTarget = target;
            lane = laneIndex;
            eventQueue.startX = TileLoader.ox[lane];
            eventQueue.startY = TileLoader.oy[lane];
            eventQueue.targetX = TileLoader.xs[slotIndex];
            eventQueue.targetY = TileLoader.ys[slotIndex];
            eventQueue.init(this);
        } catch (Exception e) {
            return false;
        }
        owner = eventQueue;
        return true;
    }

    public boolean isInView() {
        return SpriteTable.isOnScreen(currentTarget);
    }

    public boolean acquire(int target, Vehicle npc) {
        if (currentTarget != -1) return false;
        int pick = GameState.nextNoise()
                   % SpriteTable.frameCount[target];
        int slot = SpriteTable.partRef[pick + SpriteTable.frameStart[target]];
        if (slot == -1) return false;
        Tower tower = BotManager.findSlot(slot);
        // A tower with no type is always accepted. Otherwise it is accepted when its count is not
        // 2 and it is empty or its last target's speed has reached its range.
        if (tower.typeIndex == -1)
            ;
        else if (tower.count != 2
                 && (tower.count <= 0
                     || tower.targets[tower.count - 1].speed >= tower.range))
            ;
        else
            return false;
        currentTarget = target;
        slotIndex = slot;
        owner = npc;
        owner.startX = TileLoader.xs[slot];
        owner.startY = TileLoader.ys[slot];
        owner.targetX = owner.startX;
        owner.targetY = owner.startY;
        npc.init(this);
        return true;
    }

    private int findTarget(int laneIndex, int target) {
        int kind = TileLoader.kinds[laneIndex];
        int pick = GameState.nextNoise()
                   % SpriteTable.frameCount[target];
        int slot = SpriteTable.partRef[pick + SpriteTable.frameStart[target]];
        // a slot facing the opposite direction is rejected
        if (slot == -1 || (TileLoader.kinds[slot] + 4) % 8 == kind)
            return -1;
        else
            return slot;
    }
}
